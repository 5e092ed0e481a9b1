/*
 * Sealed set of flag styles, each tied to a fixed size: Square and Circle are 15×15 dp, None and
 * RoundedRect are 21×15 dp.
 */
package rallelio

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

sealed class FlagStyle(
  val size: Size
) {
  data object None : FlagStyle(Size.Big)
  data object Square : FlagStyle(Size.Small)
  data object Circle : FlagStyle(Size.Small)
  data class RoundedRect(val cornerRadius: Dp = 2.dp) : FlagStyle(Size.Big)

  enum class Size(val width: Dp, val height: Dp) {
    Small(15.dp, 15.dp),
    Big(21.dp, 15.dp)
  }
}
