/*
 * Builds a 24dp black icon on a 15-unit viewport: a solid bar along the bottom plus 26 round dots,
 * two units apart, that trace the left, top and right edges and a cross through the centre.
 * Reading Radix.BorderBottom builds the ImageVector once and stores it in the private
 * _BorderBottom field, and later reads return that same instance. ImageVector.Builder takes the
 * size, each path call adds one filled shape in the listed order, and build() produces the
 * finished vector. Every dot is a radius-0.5 circle made of four quarter arcs that start at its
 * top point.
 */
package com.composables.icons.radix

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Extension property on Radix whose cost is paid only on the first read, because the built vector
 * is kept in _BorderBottom below. Nothing in this file resets that field, so edits to the path
 * data take effect only in a fresh process.
 */
public val Radix.BorderBottom: ImageVector
    get() {
        // Null means the vector has not been built yet. Once assigned, the field is never set back
        // to null here, so every read after the first takes this early return.
        if (_BorderBottom != null) {
            // The !! cannot fail at this point, because the null check on the line above has just
            // passed.
            return _BorderBottom!!
        }
        // The icon is 24dp square on a 15 by 15 viewport, so one viewport unit is 24/15 = 1.6dp. A
        // dot with a diameter of 1 unit renders 1.6dp wide, and the 1.5-unit bar renders 2.4dp
        // thick. If the coordinates below move outside 0..15 they are clipped, so change the
        // viewport together with them.
        _BorderBottom = ImageVector.Builder(name = "border-bottom", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 15.0f, viewportHeight = 15.0f).apply {
            // Bottom bar, filled opaque black with no stroke, so the stroke width, cap, join and
            // miter values have no effect. For one rectangle that does not cross itself, the
            // even-odd rule fills the same area as the default nonzero rule used by the dots. It
            // would only differ if an inner contour were added to this path.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f,
                    pathFillType = PathFillType.EvenOdd) {
                // The bar runs from x=1 to x=14, 13 units wide. That matches the outer edges of
                // the dot grid: 1.5 - 0.5 on the left and 13.5 + 0.5 on the right.
                moveTo(1.0f, 13.25f)
                lineTo(14.0f, 13.25f)
                // Going down from y=13.25 to y=14.75 gives the bar its 1.5-unit thickness, centred
                // on y=14. The lowest dots end at y=12, which leaves a 1.25-unit gap above the
                // bar.
                verticalLineTo(14.75f)
                lineTo(1.0f, 14.75f)
                verticalLineTo(13.25f)
                // The verticalLineTo above already returns to the start point (1, 13.25), so
                // close() adds no extra edge.
                close()
            }
            // First dot, centred at (7.5, 5.5) on the centre column. All dots share one black fill
            // and none overlap each other or the bar, so their order of drawing does not change
            // the picture.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                // Each dot starts at its top point, half a unit above its centre. Here the start
                // is (7.5, 5.0) for a centre of (7.5, 5.5).
                moveTo(7.5f, 5.0f)
                // The pen is already at x=7.5, so this segment has zero length, as do the matching
                // verticalLineTo calls. Only the four arcs give the dot its shape.
                horizontalLineTo(7.5f)
                // Quarter arc with both radii 0.5, no rotation, small-arc flag false and positive
                // sweep, from the top point to the right point (8.0, 5.5). All four arcs use the
                // same flags so they run the same way around the circle: top, right, bottom, left,
                // then back to top.
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 5.5f)
                verticalLineTo(5.5f)
                // (7.5, 6.0) is the bottom point, so the dot spans y 5.0 to 6.0: one unit tall,
                // the same as its width.
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 6.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 5.5f)
                verticalLineTo(5.5f)
                // The last quarter ends on the start point and completes the circle, so close()
                // adds no segment.
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 5.0f)
                close()
            }
            // Dot at (13.5, 5.5) on the right column. It is the same four-arc recipe as above with
            // every x shifted by +6.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(13.5f, 5.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 5.5f)
                verticalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 6.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 5.5f)
                verticalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 5.0f)
                close()
            }
            // Dot at (7.5, 3.5) on the centre column. Centres are 2 units apart and dots are 1
            // unit wide, so neighbours leave a 1-unit (1.6dp) gap.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(7.5f, 3.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 4.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 3.0f)
                close()
            }
            // Dot at (13.5, 3.5) on the right column.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(13.5f, 3.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 4.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 3.0f)
                close()
            }
            // Dot at (7.5, 7.5), the centre of the 15-unit viewport, where the centre column and
            // the middle row cross.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(7.5f, 7.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 8.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 7.0f)
                close()
            }
            // Dot at (7.5, 1.5), where the centre column meets the top row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(7.5f, 1.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 2.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 1.0f)
                close()
            }
            // Dot at (13.5, 7.5), the right end of the middle row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(13.5f, 7.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 8.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 7.0f)
                close()
            }
            // Dot at (13.5, 1.5), the top-right corner of the grid. Its right edge reaches x=14,
            // flush with the bar's right end.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(13.5f, 1.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 2.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 1.0f)
                close()
            }
            // Dot at (5.5, 7.5) on the middle row, left of centre.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(5.5f, 7.0f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 8.0f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 7.0f)
                close()
            }
            // Dot at (5.5, 1.5) on the top row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(5.5f, 1.0f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 2.0f)
                horizontalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.5f, 1.0f)
                close()
            }
            // Dot at (3.5, 7.5) on the middle row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(3.5f, 7.0f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 8.0f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 7.0f)
                close()
            }
            // Dot at (3.5, 1.5) on the top row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(3.5f, 1.0f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 2.0f)
                horizontalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 3.5f, 1.0f)
                close()
            }
            // Dot at (9.5, 7.5) on the middle row, right of centre. It mirrors (5.5, 7.5) across
            // x=7.5.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(9.5f, 7.0f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 8.0f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 7.0f)
                close()
            }
            // Dot at (9.5, 1.5) on the top row, mirroring (5.5, 1.5).
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(9.5f, 1.0f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 2.0f)
                horizontalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.5f, 1.0f)
                close()
            }
            // Dot at (11.5, 7.5) on the middle row, mirroring (3.5, 7.5).
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(11.5f, 7.0f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 8.0f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 7.0f)
                close()
            }
            // Dot at (11.5, 1.5) on the top row, mirroring (3.5, 1.5). The top and middle rows
            // each hold x = 1.5, 3.5, ..., 13.5, seven dots apiece.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(11.5f, 1.0f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 2.0f)
                horizontalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.5f, 1.0f)
                close()
            }
            // Dot at (7.5, 9.5) on the centre column, below the middle row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(7.5f, 9.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 10.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 9.0f)
                close()
            }
            // Dot at (13.5, 9.5) on the right column.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(13.5f, 9.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 10.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 9.0f)
                close()
            }
            // Dot at (7.5, 11.5), the lowest dot of the centre column. It ends at y=12, above the
            // bar.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(7.5f, 11.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 12.0f)
                horizontalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.5f, 11.0f)
                close()
            }
            // Dot at (13.5, 11.5), the lowest dot of the right column. There is no dot row below
            // y=11.5; the bar fills the bottom band instead.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(13.5f, 11.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 12.0f)
                horizontalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.5f, 11.0f)
                close()
            }
            // Dot at (1.5, 5.5) on the left column. Its left edge at x=1.0 lines up with the bar's
            // left end.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(1.5f, 5.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 5.5f)
                verticalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 6.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 5.5f)
                verticalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 5.0f)
                close()
            }
            // Dot at (1.5, 3.5) on the left column.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(1.5f, 3.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 4.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 3.0f)
                close()
            }
            // Dot at (1.5, 7.5), the left end of the middle row.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(1.5f, 7.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 8.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 7.0f)
                close()
            }
            // Dot at (1.5, 1.5), the top-left corner of the grid. Its top edge at y=1.0 mirrors
            // the bar's x=1 inset.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(1.5f, 1.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 2.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 1.0f)
                close()
            }
            // Dot at (1.5, 9.5) on the left column.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(1.5f, 9.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 10.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 9.0f)
                close()
            }
            // Dot at (1.5, 11.5), the last path. The left, centre and right columns each hold six
            // dots, y = 1.5 to 11.5.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth = 0.0f,
                    strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter = 4.0f) {
                moveTo(1.5f, 11.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 2.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 12.0f)
                horizontalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 1.5f, 11.0f)
                close()
            }
        }
        .build()
        // Returns the vector that was just stored, so the first read and every later read get the
        // same instance.
        return _BorderBottom!!
    }

/**
 * Cache behind Radix.BorderBottom, visible only in this file. It is null until the first read
 * builds the icon, and it keeps that value afterwards.
 */
private var _BorderBottom: ImageVector? = null
