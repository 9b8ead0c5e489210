/*
 * Supplies a filled black icon of horizontal rounded bars as an extension property on Radix. It
 * builds the ImageVector once on first read, caches it in a file-private field and returns that
 * instance afterwards. The single path holds eight closed subpaths, each a bar one unit high on
 * the 15 by 15 viewport; none of them overlap, so the fill rule does not change the result.
 */
package com.composables.icons.radix

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Null until the first read of the property fills it; later reads reuse the stored vector.
 */
private var _ActivityLog: ImageVector? = null

public val Radix.ActivityLog: ImageVector
    get() {
        if (_ActivityLog == null) {
            // The 15 viewport units map to 24 dp, so each one-unit bar is 1.6 dp tall.
            _ActivityLog = ImageVector.Builder(
                name = "activity-log",
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 15.0f,
                viewportHeight = 15.0f
            ).apply {
                // Stroke is null, so only the black fill at full alpha is painted.
                path(
                    fill = SolidColor(Color(0xFF000000)),
                    fillAlpha = 1.0f,
                    stroke = null,
                    strokeAlpha = 1.0f,
                    strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap,
                    strokeLineJoin = DefaultStrokeLineJoin,
                    strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType
                ) {
                    // Short bar from x 0 to 3 at y 13 to 14, traced from its right end. Each round
                    // end is two cubic quarter-arcs of radius 0.5, with control offset 0.27614
                    // (0.5 times the usual circle constant 0.55228). Straight edges join the two
                    // ends.
                    moveTo(2.5f, 13.0f)
                    curveTo(2.77614f, 13.0f, 3.0f, 13.2239f, 3.0f, 13.5f)
                    curveTo(3.0f, 13.7761f, 2.77614f, 14.0f, 2.5f, 14.0f)
                    horizontalLineTo(0.5f)
                    curveTo(0.223858f, 14.0f, 0.0f, 13.7761f, 0.0f, 13.5f)
                    curveTo(0.0f, 13.2239f, 0.223858f, 13.0f, 0.5f, 13.0f)
                    horizontalLineTo(2.5f)
                    close()
                    // Long bar from x 4 to 15 on the same row, leaving a one-unit gap after the
                    // short bar that ends at x 3.
                    moveTo(14.5f, 13.0f)
                    curveTo(14.7761f, 13.0f, 15.0f, 13.2239f, 15.0f, 13.5f)
                    curveTo(15.0f, 13.7761f, 14.7761f, 14.0f, 14.5f, 14.0f)
                    horizontalLineTo(4.5f)
                    curveTo(4.22386f, 14.0f, 4.0f, 13.7761f, 4.0f, 13.5f)
                    curveTo(4.0f, 13.2239f, 4.22386f, 13.0f, 4.5f, 13.0f)
                    horizontalLineTo(14.5f)
                    close()
                    // Medium bar from x 4 to 12 with no left-hand piece. The rows at y 1, 7 and 13
                    // each carry a short bar and a long bar, while the rows at y 4 and 10 carry
                    // only this medium length.
                    moveTo(11.5f, 10.0f)
                    curveTo(11.7761f, 10.0f, 12.0f, 10.2239f, 12.0f, 10.5f)
                    curveTo(12.0f, 10.7761f, 11.7761f, 11.0f, 11.5f, 11.0f)
                    horizontalLineTo(4.5f)
                    curveTo(4.22386f, 11.0f, 4.0f, 10.7761f, 4.0f, 10.5f)
                    curveTo(4.0f, 10.2239f, 4.22386f, 10.0f, 4.5f, 10.0f)
                    horizontalLineTo(11.5f)
                    close()
                    moveTo(2.5f, 7.0f)
                    curveTo(2.77614f, 7.0f, 3.0f, 7.22386f, 3.0f, 7.5f)
                    curveTo(3.0f, 7.77614f, 2.77614f, 8.0f, 2.5f, 8.0f)
                    horizontalLineTo(0.5f)
                    curveTo(0.223858f, 8.0f, 0.0f, 7.77614f, 0.0f, 7.5f)
                    curveTo(0.0f, 7.22386f, 0.223858f, 7.0f, 0.5f, 7.0f)
                    horizontalLineTo(2.5f)
                    close()
                    moveTo(14.5f, 7.0f)
                    curveTo(14.7761f, 7.0f, 15.0f, 7.22386f, 15.0f, 7.5f)
                    curveTo(15.0f, 7.77614f, 14.7761f, 8.0f, 14.5f, 8.0f)
                    horizontalLineTo(4.5f)
                    curveTo(4.22386f, 8.0f, 4.0f, 7.77614f, 4.0f, 7.5f)
                    curveTo(4.0f, 7.22386f, 4.22386f, 7.0f, 4.5f, 7.0f)
                    horizontalLineTo(14.5f)
                    close()
                    moveTo(11.5f, 4.0f)
                    curveTo(11.7761f, 4.0f, 12.0f, 4.22386f, 12.0f, 4.5f)
                    curveTo(12.0f, 4.77614f, 11.7761f, 5.0f, 11.5f, 5.0f)
                    horizontalLineTo(4.5f)
                    curveTo(4.22386f, 5.0f, 4.0f, 4.77614f, 4.0f, 4.5f)
                    curveTo(4.0f, 4.22386f, 4.22386f, 4.0f, 4.5f, 4.0f)
                    horizontalLineTo(11.5f)
                    close()
                    moveTo(2.5f, 1.0f)
                    curveTo(2.77614f, 1.0f, 3.0f, 1.22386f, 3.0f, 1.5f)
                    curveTo(3.0f, 1.77614f, 2.77614f, 2.0f, 2.5f, 2.0f)
                    horizontalLineTo(0.5f)
                    curveTo(0.223858f, 2.0f, 0.0f, 1.77614f, 0.0f, 1.5f)
                    curveTo(0.0f, 1.22386f, 0.223858f, 1.0f, 0.5f, 1.0f)
                    horizontalLineTo(2.5f)
                    close()
                    moveTo(14.5f, 1.0f)
                    curveTo(14.7761f, 1.0f, 15.0f, 1.22386f, 15.0f, 1.5f)
                    curveTo(15.0f, 1.77614f, 14.7761f, 2.0f, 14.5f, 2.0f)
                    horizontalLineTo(4.5f)
                    curveTo(4.22386f, 2.0f, 4.0f, 1.77614f, 4.0f, 1.5f)
                    curveTo(4.0f, 1.22386f, 4.22386f, 1.0f, 4.5f, 1.0f)
                    horizontalLineTo(14.5f)
                    close()
                }
            }.build()
        }
        // The field was assigned above whenever it was null, so the assertion holds.
        return _ActivityLog!!
    }
