/*
 * Builds the border-none icon as a Compose ImageVector and caches it. The BorderNone getter on
 * Radix first checks the private _BorderNone field. Only when that field is null does it run
 * ImageVector.Builder, add 33 filled paths, store the result and return it. Each path is a circle
 * of radius 0.5 viewport units, drawn as four clockwise quarter-arcs. The circle centers sit on a
 * 7 by 7 grid spaced 2 units apart, covering the outer ring plus the middle row and the middle
 * column. Later reads return the same stored instance without rebuilding anything.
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
 * Extension getter on Radix that never reads its receiver. Its result is whatever vector is held
 * in _BorderNone, built on demand the first time it is null.
 */
public val Radix.BorderNone: ImageVector
    get() {
        // Once a vector has been stored, every later read takes this branch and allocates no
        // builder or paths.
        if (_BorderNone != null) {
            // The !! is needed because Kotlin will not smart-cast a mutable top-level var after a
            // null check, even though the check above has just seen a non-null value.
            return _BorderNone!!
        }
        // The 15 by 15 viewport is scaled to a 24 by 24 dp default size, so one viewport unit is
        // 24 / 15 = 1.6 dp. A dot of diameter 1 unit therefore renders 1.6 dp wide, and the gap of
        // 1 unit between neighbouring dots is also 1.6 dp.
        _BorderNone = ImageVector.Builder(name = "border-none", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 15.0f, viewportHeight = 15.0f).apply {
            // Every path below uses these same settings: opaque black fill (ARGB 0xFF000000), no
            // stroke and a stroke width of zero. Only the fill is painted, so the miter limit of 4
            // and the cap and join values have no visible effect. This first dot is centered at
            // (7.5, 5.525), which is column 3, row 2 of the grid, on the middle column.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                // Start at the top of the circle: center y 5.525 minus radius 0.5 gives 5.025. The
                // same top-point rule gives the start of every later path.
                moveTo(7.5f, 5.025f)
                // This segment has zero length because the pen is already at x = 7.5. Likewise
                // each horizontalLineTo and verticalLineTo in every path lands on the current
                // point and adds no visible edge.
                horizontalLineTo(7.5f)
                // The arcTo arguments are x radius, y radius, x-axis rotation, large-arc flag,
                // sweep flag and end point. With both radii 0.5, no rotation, the small arc and a
                // positive sweep, this draws the quarter circle from the top (7.5, 5.025) to the
                // right (8.0, 5.525). The turn is clockwise on screen, since y grows downward.
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 5.525f)
                verticalLineTo(5.525f)
                // Second quarter, from the right point down to the bottom (7.5, 6.025), where
                // 6.025 = 5.525 + 0.5.
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 6.025f)
                horizontalLineTo(7.5f)
                // Third quarter, from the bottom to the left point (7.0, 5.525), where 7.0 = 7.5 -
                // 0.5.
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 5.525f)
                verticalLineTo(5.525f)
                // The last quarter returns exactly to the start point (7.5, 5.025), so the four
                // arcs trace a full circle of diameter 1.
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 5.025f)
                // Closing the contour lets the default fill rule treat the four arcs as one solid
                // disc.
                close()
            }
            // Dot at (13.5, 5.525), column 6, row 2, on the right column. In dp its center is 13.5
            // × 1.6 = 21.6 by 5.525 × 1.6 = 8.84.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(13.5f, 5.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 5.525f)
                verticalLineTo(5.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 6.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 5.525f)
                verticalLineTo(5.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 5.025f)
                close()
            }
            // Dot at (7.5, 3.525), row 1 of the middle column. It sits 2 units above the previous
            // middle-column dot, leaving a gap of 2 - 1 = 1 unit between the two discs.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(7.5f, 3.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 3.525f)
                verticalLineTo(3.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 4.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 3.525f)
                verticalLineTo(3.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 3.025f)
                close()
            }
            // Dot at (13.5, 3.525), row 1 of the right column. Its rightmost point, 14.0, is the
            // largest x reached by any dot in the icon.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(13.5f, 3.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 3.525f)
                verticalLineTo(3.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 4.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 3.525f)
                verticalLineTo(3.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 3.025f)
                close()
            }
            // Dot at (7.5, 7.525), the exact center of the grid, where the middle row and middle
            // column meet. It is drawn only once, and both lines share it.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(7.5f, 7.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 8.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 7.025f)
                close()
            }
            // Dot at (7.5, 13.525), where the middle column meets the bottom row. Its bottom
            // point, 14.025, is the largest y reached by any dot.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(7.5f, 13.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 14.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 13.025f)
                close()
            }
            // Dot at (7.5, 1.525), where the middle column meets the top row. In dp its center is
            // 12 by 2.44.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(7.5f, 1.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 2.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 1.025f)
                close()
            }
            // Dot at (13.5, 7.525), where the right column meets the middle row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(13.5f, 7.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 8.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 7.025f)
                close()
            }
            // Bottom-right corner dot at (13.5, 13.525), shared by the right column and the bottom
            // row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(13.5f, 13.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 14.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 13.025f)
                close()
            }
            // Top-right corner dot at (13.5, 1.525), shared by the right column and the top row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(13.5f, 1.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 2.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 1.025f)
                close()
            }
            // Dot at (5.5, 7.525), column 2 of the middle row. No two dots overlap, because the
            // centers are 2 apart and the diameters are 1, so the order in which the paths are
            // added has no effect on the picture.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(5.5f, 7.025f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 8.025f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 7.025f)
                close()
            }
            // Dot at (5.5, 13.525), column 2 of the bottom row. In dp its center is 8.8 by 21.64.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(5.5f, 13.025f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 14.025f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 13.025f)
                close()
            }
            // Dot at (5.5, 1.525), column 2 of the top row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(5.5f, 1.025f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 2.025f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 1.025f)
                close()
            }
            // Dot at (3.5, 7.525), column 1 of the middle row. Its x, 3.5, equals 1.5 + 2 × 1,
            // following the column rule x = 1.5 + 2c.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(3.5f, 7.025f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 8.025f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 7.025f)
                close()
            }
            // Dot at (3.5, 13.525), column 1 of the bottom row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(3.5f, 13.025f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 14.025f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 13.025f)
                close()
            }
            // Dot at (3.5, 1.525), column 1 of the top row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(3.5f, 1.025f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 2.025f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 1.025f)
                close()
            }
            // Dot at (9.5, 7.525), column 4 of the middle row. It mirrors the column 2 dot across
            // x = 7.5, since 7.5 + 2 = 9.5 and 7.5 - 2 = 5.5.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(9.5f, 7.025f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 8.025f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 7.025f)
                close()
            }
            // Dot at (9.5, 13.525), column 4 of the bottom row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(9.5f, 13.025f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 14.025f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 13.025f)
                close()
            }
            // Dot at (9.5, 1.525), column 4 of the top row. In dp its center is 15.2 by 2.44.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(9.5f, 1.025f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 2.025f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 1.025f)
                close()
            }
            // Dot at (11.5, 7.525), column 5 of the middle row. Columns 1, 2, 4 and 5 hold dots
            // only on rows 0, 3 and 6.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(11.5f, 7.025f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 8.025f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 7.025f)
                close()
            }
            // Dot at (11.5, 13.525), column 5 of the bottom row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(11.5f, 13.025f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 14.025f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 13.025f)
                close()
            }
            // Dot at (11.5, 1.525), column 5 of the top row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(11.5f, 1.025f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 2.025f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 1.025f)
                close()
            }
            // Dot at (7.5, 9.525), row 4 of the middle column. Its y follows the row rule y =
            // 1.525 + 2r with r = 4.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(7.5f, 9.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 9.525f)
                verticalLineTo(9.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 10.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 9.525f)
                verticalLineTo(9.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 9.025f)
                close()
            }
            // Dot at (13.5, 9.525), row 4 of the right column.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(13.5f, 9.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 9.525f)
                verticalLineTo(9.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 10.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 9.525f)
                verticalLineTo(9.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 9.025f)
                close()
            }
            // Dot at (7.5, 11.525), row 5 of the middle column. This completes that column's seven
            // dots, rows 0 to 6.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(7.5f, 11.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 11.525f)
                verticalLineTo(11.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 12.025f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 11.525f)
                verticalLineTo(11.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 11.025f)
                close()
            }
            // Dot at (13.5, 11.525), row 5 of the right column. This completes that column's seven
            // dots.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(13.5f, 11.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 11.525f)
                verticalLineTo(11.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 12.025f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 11.525f)
                verticalLineTo(11.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 11.025f)
                close()
            }
            // Dot at (1.5, 5.525), row 2 of the left column. In dp its center is 2.4 by 8.84.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(1.5f, 5.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 5.525f)
                verticalLineTo(5.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 6.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 5.525f)
                verticalLineTo(5.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 5.025f)
                close()
            }
            // Dot at (1.5, 3.525), row 1 of the left column.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(1.5f, 3.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 3.525f)
                verticalLineTo(3.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 4.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 3.525f)
                verticalLineTo(3.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 3.025f)
                close()
            }
            // Dot at (1.5, 7.525), where the left column meets the middle row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(1.5f, 7.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 8.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 7.525f)
                verticalLineTo(7.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 7.025f)
                close()
            }
            // Bottom-left corner dot at (1.5, 13.525), shared by the left column and the bottom
            // row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(1.5f, 13.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 14.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 13.525f)
                verticalLineTo(13.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 13.025f)
                close()
            }
            // Top-left corner dot at (1.5, 1.525). Its left and top points, x 1.0 and y 1.025, are
            // the smallest coordinates reached by any dot. The dots therefore span 1.0 to 14.0 in
            // x and 1.025 to 14.025 in y.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(1.5f, 1.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 2.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 1.525f)
                verticalLineTo(1.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 1.025f)
                close()
            }
            // Dot at (1.5, 9.525), row 4 of the left column.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(1.5f, 9.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 9.525f)
                verticalLineTo(9.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 10.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 9.525f)
                verticalLineTo(9.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 9.025f)
                close()
            }
            // Last dot, at (1.5, 11.525), row 5 of the left column. It completes the left column's
            // seven dots and brings the total to 33 paths: three full columns of 7 plus 12 more on
            // the top, middle and bottom rows.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = DefaultFillType) {
                moveTo(1.5f, 11.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 11.525f)
                verticalLineTo(11.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 12.025f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 11.525f)
                verticalLineTo(11.525f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 11.025f)
                close()
            }
        }
        .build()
        // build() turns the accumulated paths into the vector that was just stored in _BorderNone.
        // The !! is used for the same smart-cast reason as on the fast path.
        return _BorderNone!!
    }

/**
 * Suppresses the lint warning about the leading underscore in a property name. The field is
 * private to this file, so the getter above is its only writer. It stays null until the first
 * BorderNone read.
 */
@Suppress("ObjectPropertyName")
private var _BorderNone: ImageVector? = null
