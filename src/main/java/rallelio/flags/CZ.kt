/*
 * Builds a 21 by 15 vector image from four filled paths the first time RalleLio.CZ is read, caches
 * it in a file-private variable, and returns that same ImageVector on every later read. Paths are
 * painted in the order they are added, so each one covers what lies beneath it: a full background
 * rectangle, a lower band, an upper band, then a triangle over the left edge. Each fill is a
 * vertical linear gradient between two close colors.
 */
package rallelio.flags

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType.Companion.EvenOdd
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import rallelio.RalleLio

/**
 * Holds the built vector. It stays null until the first read of RalleLio.CZ.
 */
private var _CZ: ImageVector? = null

public val RalleLio.CZ: ImageVector
    get() {
        // A built vector is reused as is; nothing in this getter sets _CZ back to null, so the
        // paths below run at most once in a single-threaded caller.
        if (_CZ != null) return _CZ!!

        // The default dp size equals the viewport, so one viewport unit draws as one dp at default
        // size; for example, x = 10.5 is the horizontal center.
        _CZ = Builder(
            name = "CZ",
            defaultWidth = 21.0.dp,
            defaultHeight = 15.0.dp,
            viewportWidth = 21.0f,
            viewportHeight = 15.0f,
        ).apply {
            // Each path is one closed, non-crossing contour, so the EvenOdd fill rule fills it
            // exactly as the nonzero rule would.
            path(
                fill = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to Color(0xFFFFFFFF),
                        1.0f to Color(0xFFF0F0F0),
                    ),
                    start = Offset(10.5f, 0.0f),
                    end = Offset(10.5f, 15.0f),
                ),
                pathFillType = EvenOdd,
            ) {
                // The background covers the whole viewport, but the two bands below cover it
                // completely again: y 0 to 7 plus y 7 to 15.
                moveTo(0.0f, 0.0f)
                horizontalLineToRelative(21.0f)
                verticalLineToRelative(15.0f)
                horizontalLineToRelative(-21.0f)
                close()
            }
            path(
                fill = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to Color(0xFFE8252A),
                        1.0f to Color(0xFFD7151A),
                    ),
                    start = Offset(10.5f, 7.0f),
                    end = Offset(10.5f, 15.0f),
                ),
                pathFillType = EvenOdd,
            ) {
                // The lower band runs from y 7 to y 15, a height of 8. Its gradient also runs from
                // y 7 to y 15, so the first stop sits on the band's top edge and the last stop on
                // its bottom edge.
                moveTo(0.0f, 7.0f)
                horizontalLineToRelative(21.0f)
                verticalLineToRelative(8.0f)
                horizontalLineToRelative(-21.0f)
                close()
            }
            path(
                fill = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to Color(0xFFFFFFFF),
                        1.0f to Color(0xFFF0F0F0),
                    ),
                    start = Offset(10.5f, 0.0f),
                    end = Offset(10.5f, 7.0f),
                ),
                pathFillType = EvenOdd,
            ) {
                moveTo(0.0f, 0.0f)
                horizontalLineToRelative(21.0f)
                verticalLineToRelative(7.0f)
                horizontalLineToRelative(-21.0f)
                close()
            }
            path(
                fill = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to Color(0xFF17579E),
                        1.0f to Color(0xFF10457F),
                    ),
                    start = Offset(5.0f, 0.0f),
                    end = Offset(5.0f, 15.0f),
                ),
                pathFillType = EvenOdd,
            ) {
                moveTo(0.0f, 0.0f)
                // The triangle starts at the top-left corner, goes to the apex (10, 7.5) halfway
                // down, and goes on to the bottom-left corner (0, 15). close() draws the left
                // edge, and because this path comes last it sits over both bands.
                lineToRelative(10.0f, 7.5f)
                lineToRelative(-10.0f, 7.5f)
                close()
            }
        }.build()

        // Reading _CZ again returns the vector that build() just stored.
        return _CZ!!
    }
