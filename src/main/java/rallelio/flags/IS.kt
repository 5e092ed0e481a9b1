/*
 * Builds a 21 by 15 vector image once and caches it, stacking four even-odd paths, each filled
 * with a top-to-bottom linear gradient. Later paths paint over earlier ones, so the order here is
 * the stacking order: two full-size rectangles, a wide light cross, then a narrow red cross
 * centred inside it.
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
 * Null until the first read of IS builds the image, so the getter builds only while this is null.
 */
private var cachedIS: ImageVector? = null

public val RalleLio.IS: ImageVector
    get() {
        // Later reads return the stored instance, so every caller shares one ImageVector.
        if (cachedIS != null) return cachedIS!!
        cachedIS = Builder(name = "IS", defaultWidth = 21.0.dp, defaultHeight = 15.0.dp, viewportWidth =
                21.0f, viewportHeight = 15.0f).apply {
            // Both gradient ends share x = 10.5 and run from y 0 to 15, so the colour changes only
            // down the height.
            path(fill = Brush.linearGradient(0.0f to Color(0xFFFFFFFF), 1.0f to
                        Color(0xFFF0F0F0), start = Offset(10.5f, 0.0f), end = Offset(10.5f, 15.0f)),
                    pathFillType = PathFillType.EvenOdd) {
                moveTo(x = 0.0f, y = 0.0f)
                horizontalLineToRelative(dx = 21.0f)
                verticalLineToRelative(dy = 15.0f)
                horizontalLineToRelative(dx = -21.0f)
                close()
            }
            // Covers the same 21 by 15 rectangle as the path above, so that layer is fully hidden
            // when drawn.
            path(fill = Brush.linearGradient(0.0f to Color(0xFF0E4CB5), 1.0f to
                        Color(0xFF063B95), start = Offset(10.5f, 0.0f), end = Offset(10.5f, 15.0f)),
                    pathFillType = PathFillType.EvenOdd) {
                moveTo(x = 0.0f, y = 0.0f)
                horizontalLineToRelative(dx = 21.0f)
                verticalLineToRelative(dy = 15.0f)
                horizontalLineToRelative(dx = -21.0f)
                close()
            }
            path(fill = Brush.linearGradient(0.0f to Color(0xFFFFFFFF), 1.0f to
                        Color(0xFFF0F0F0), start = Offset(10.5f, 0.0f), end = Offset(10.5f, 15.0f)),
                    pathFillType = PathFillType.EvenOdd) {
                // Walks one twelve-corner outline: (0,9) to (6,9), down to (6,15), across to
                // (9,15), up to (9,9), out to (21,9), and so on. This gives a vertical bar at x 6
                // to 9 and a horizontal bar at y 6 to 9, and since the outline never crosses
                // itself, EvenOdd fills all of it.
                moveTo(x = 0.0f, y = 9.0f)
                lineToRelative(dx = 6.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = 6.0f)
                lineToRelative(dx = 3.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = -6.0f)
                lineToRelative(dx = 12.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = -3.0f)
                lineToRelative(dx = -12.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = -6.0f)
                lineToRelative(dx = -3.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = 6.0f)
                lineToRelative(dx = -6.0f, dy = 0.0f)
                close()
            }
            path(fill = Brush.linearGradient(0.0f to Color(0xFFEB363A), 1.0f to
                        Color(0xFFD52B2F), start = Offset(10.5f, 0.0f), end = Offset(10.5f, 15.0f)),
                    pathFillType = PathFillType.EvenOdd) {
                // Same walk with 1-unit bars at x 7 to 8 and y 7 to 8, leaving a 1-unit light
                // margin on each side of the 3-unit bars; it must come after that path to stay
                // visible.
                moveTo(x = 0.0f, y = 8.0f)
                lineToRelative(dx = 7.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = 7.0f)
                lineToRelative(dx = 1.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = -7.0f)
                lineToRelative(dx = 13.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = -1.0f)
                lineToRelative(dx = -13.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = -7.0f)
                lineToRelative(dx = -1.0f, dy = 0.0f)
                lineToRelative(dx = 0.0f, dy = 7.0f)
                lineToRelative(dx = -7.0f, dy = 0.0f)
                close()
            }
        }
        .build()
        return cachedIS!!
    }
