package rallelio

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.DpSize

@Composable
fun Flag(
    countryCode: String,
    shape: Shape,
    size: DpSize,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.FillWidth,
    placeholder: @Composable () -> Unit = { FlagPlaceholder(shape, size, modifier) }
) {
    val flag = Flag(countryCode)
    val image = flag.getOriginalImage()

    if (image != null) {
        // When the region name is null, the content description is just "Flag".
        Image(
            imageVector = image,
            contentDescription = listOfNotNull("Flag", flag.getRegionName()).joinToString(" "),
            modifier = modifier
                .size(size)
                .clip(shape),
            contentScale = contentScale,
        )
    } else {
        // The default placeholder gets the same shape, size and modifier, so the layout keeps its
        // footprint when no image exists.
        placeholder()
    }
}
