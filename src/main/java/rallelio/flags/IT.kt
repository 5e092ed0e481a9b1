/*
 * Builds a 21 by 15 image of three vertical bands once and caches it. Four rectangles are painted
 * in order with top-to-bottom gradients, and their overlaps fix the visible bands: x 0 to 7 from
 * the green-toned path, x 7 to 14 from the last light path, and x 14 to 21 from the red-toned
 * path.
 */
package rallelio.flags

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import rallelio.RalleLio

/**
 * Null until the first read of IT builds the image, then holds the shared instance.
 */
private var cachedIT: ImageVector? = null

public val RalleLio.IT: ImageVector
    get() {
        if (cachedIT != null) return cachedIT!!
        cachedIT = Builder(name = "IT", defaultWidth = 21.0.dp, defaultHeight = 15.0.dp, viewportWidth =
                21.0f, viewportHeight = 15.0f).apply {
            // The three later rectangles together cover every x from 0 to 21, so none of this
            // background shows.
            path(fill = Brush.linearGradient(0.0f to Color(0xFFFFFFFF), 1.0f to
                        Color(0xFFF0F0F0), start = Offset(10.5f, 0.0f), end = Offset(10.5f, 15.0f)),
                    pathFillType = PathFillType.EvenOdd) {
                moveTo(x = 0.0f, y = 0.0f)
                horizontalLineToRelative(dx = 21.0f)
                verticalLineToRelative(dy = 15.0f)
                horizontalLineToRelative(dx = -21.0f)
                close()
            }
            // Spans x 10 to 21, but the final light rectangle covers x 10 to 14, leaving only x 14
            // to 21 visible.
            path(fill = Brush.linearGradient(0.0f to Color(0xFFE43D4C), 1.0f to
                        Color(0xFFCC2E3C), start = Offset(15.5f, 0.0f), end = Offset(15.5f, 15.0f)),
                    pathFillType = PathFillType.EvenOdd) {
                moveTo(x = 10.0f, y = 0.0f)
                horizontalLineToRelative(dx = 11.0f)
                verticalLineToRelative(dy = 15.0f)
                horizontalLineToRelative(dx = -11.0f)
                close()
            }
            path(fill = Brush.linearGradient(0.0f to Color(0xFF1BB65D), 1.0f to
                        Color(0xFF139149), start = Offset(3.5f, 0.0f), end = Offset(3.5f, 15.0f)),
                    pathFillType = PathFillType.EvenOdd) {
                moveTo(x = 0.0f, y = 0.0f)
                horizontalLineToRelative(dx = 7.0f)
                verticalLineToRelative(dy = 15.0f)
                horizontalLineToRelative(dx = -7.0f)
                close()
            }
            path(fill = Brush.linearGradient(0.0f to Color(0xFFFFFFFF), 1.0f to
                        Color(0xFFF0F0F0), start = Offset(10.5f, 0.0f), end = Offset(10.5f, 15.0f)),
                    pathFillType = PathFillType.EvenOdd) {
                // Drawn last so it paints over the red band's left 4 units; drawing it earlier
                // would widen the red band to 11 units.
                moveTo(x = 7.0f, y = 0.0f)
                horizontalLineToRelative(dx = 7.0f)
                verticalLineToRelative(dy = 15.0f)
                horizontalLineToRelative(dx = -7.0f)
                close()
            }
        }
        .build()
        return cachedIT!!
    }
