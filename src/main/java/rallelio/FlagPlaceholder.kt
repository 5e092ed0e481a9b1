/*
 * Draws a shaped, filled box with a centred question mark, and offers a Flag overload that builds
 * this box from separate placeholder colours and text style. That overload hands the same shape,
 * size and modifier to both the delegated Flag call and the placeholder, so the placeholder
 * matches the flag's footprint.
 */
package rallelio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize

@Composable
fun FlagPlaceholder(
    shape: Shape,
    size: DpSize,
    modifier: Modifier = Modifier,
    color: Color = Color.Gray,
    textColor: Color = Color.DarkGray,
    textStyle: TextStyle = TextStyle.Default,
) {
    // Size is applied before the background, and the background follows the shape, so only the
    // shape's area is filled.
    Box(modifier.size(size).background(color, shape), contentAlignment = Alignment.Center) {
        // Full width plus centred alignment centres the mark horizontally; copy keeps the caller's
        // style but always replaces its alignment and colour.
        BasicText(
            text = "?",
            modifier = Modifier.fillMaxWidth(),
            style = textStyle.copy(
                textAlign = TextAlign.Center,
                color = textColor,
            ),
        )
    }
}

@Composable
fun Flag(
    countryCode: String,
    shape: Shape,
    size: DpSize,
    placeholderColor: Color,
    placeholderTextColor: Color,
    placeholderTextStyle: TextStyle,
    modifier: Modifier = Modifier,
) = Flag(countryCode, shape, size, modifier, placeholder = {
    FlagPlaceholder(
        shape = shape,
        size = size,
        modifier = modifier,
        color = placeholderColor,
        textColor = placeholderTextColor,
        textStyle = placeholderTextStyle,
    )
})
