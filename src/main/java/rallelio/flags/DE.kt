/*
 * Builds a 21 by 15 vector image the first time RalleLio.DE is read, caches it in a file-private
 * variable, and returns that same ImageVector on every later read. A background rectangle is
 * painted first, then three horizontal bands, each 5 units tall, stacked from top to bottom. Each
 * band's vertical linear gradient starts and ends on the band's own top and bottom edges, so every
 * band shades the same way regardless of its position.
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
 * Holds the built vector. It stays null until the first read of RalleLio.DE.
 */
private var _DE: ImageVector? = null

public val RalleLio.DE: ImageVector
    get() {
        // A built vector is reused as is; nothing in this getter sets _DE back to null, so the
        // paths below run at most once in a single-threaded caller.
        if (_DE != null) return _DE!!

        // The default dp size matches the viewport, so one viewport unit draws as one dp at
        // default size.
        _DE = Builder(
            name = "DE",
            defaultWidth = 21.0.dp,
            defaultHeight = 15.0.dp,
            viewportWidth = 21.0f,
            viewportHeight = 15.0f,
        ).apply {
            // Each path is a single rectangular contour, so the EvenOdd fill rule gives the same
            // fill as the nonzero rule.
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
                // The background spans the full 21 by 15 area and lies under the three bands,
                // which together cover y 0 to 15 with no gap.
                moveTo(0.0f, 0.0f)
                horizontalLineToRelative(21.0f)
                verticalLineToRelative(15.0f)
                horizontalLineToRelative(-21.0f)
                close()
            }
            path(
                fill = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to Color(0xFF262626),
                        1.0f to Color(0xFF0D0D0D),
                    ),
                    start = Offset(10.5f, 0.0f),
                    end = Offset(10.5f, 5.0f),
                ),
                pathFillType = EvenOdd,
            ) {
                // The top band runs from y 0 to y 5, matching its gradient's start and end points.
                moveTo(0.0f, 0.0f)
                horizontalLineToRelative(21.0f)
                verticalLineToRelative(5.0f)
                horizontalLineToRelative(-21.0f)
                close()
            }
            path(
                fill = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to Color(0xFFF01515),
                        1.0f to Color(0xFFDE0000),
                    ),
                    start = Offset(10.5f, 5.0f),
                    end = Offset(10.5f, 10.0f),
                ),
                pathFillType = EvenOdd,
            ) {
                // The middle band starts at y 5, where the top band ends, and runs to y 10.
                moveTo(0.0f, 5.0f)
                horizontalLineToRelative(21.0f)
                verticalLineToRelative(5.0f)
                horizontalLineToRelative(-21.0f)
                close()
            }
            path(
                fill = Brush.linearGradient(
                    colorStops = arrayOf(
                        0.0f to Color(0xFFFFD521),
                        1.0f to Color(0xFFFFCF00),
                    ),
                    start = Offset(10.5f, 10.0f),
                    end = Offset(10.5f, 15.0f),
                ),
                pathFillType = EvenOdd,
            ) {
                // The bottom band runs from y 10 to y 15, the viewport's lower edge.
                moveTo(0.0f, 10.0f)
                horizontalLineToRelative(21.0f)
                verticalLineToRelative(5.0f)
                horizontalLineToRelative(-21.0f)
                close()
            }
        }.build()

        // Reading _DE again returns the vector that build() just stored.
        return _DE!!
    }
