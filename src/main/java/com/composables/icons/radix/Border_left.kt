/*
 * Defines a 24 by 24 dp icon drawn on a 15 by 15 viewport and exposes it as the read-only
 * extension property BorderLeft on Radix. The getter builds the ImageVector on first access and
 * stores it in the file-private _BorderLeft. Every later access returns that same stored object,
 * so the path data below is turned into a vector only once while the cached value is kept. The
 * picture is a solid vertical bar along the left edge plus 26 small dots, each a circle of radius
 * 0.5 units. The dots lie on a 2-unit grid and form a top row, a middle row, a bottom row and two
 * vertical columns. Every shape is filled opaque black and has no stroke, so the stroke arguments
 * have no visible effect.
 */
package com.composables.icons.radix

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Holds the built icon and is null until the getter first runs. Because it is private to this
 * file, only the getter below reads or writes it, so no other code can reset or replace the cached
 * vector.
 */
private var _BorderLeft: ImageVector? = null

/**
 * The extension getter has no backing field of its own, so its state lives entirely in
 * _BorderLeft. After the first call, callers can either keep the returned value or read the
 * property again, and both give the same ImageVector object.
 */
val Radix.BorderLeft: ImageVector
    get() {
        // This is the fast path: once the vector has been built, it is returned without touching
        // the builder or any of the path data below.
        if (_BorderLeft != null) {
            // The !! is needed because Kotlin cannot smart-cast a mutable top-level var after a
            // null check. The check on the line above is what makes the value non-null at this
            // point.
            return _BorderLeft!!
        }
        // Path coordinates are in viewport units, which are scaled to the default size. The scale
        // is 24 dp divided by 15 units, or 1.6 dp per unit. At the default size, the 1.5-unit-wide
        // bar therefore renders 2.4 dp wide and each 1-unit dot is 1.6 dp across. Changing
        // viewportWidth or viewportHeight without changing the coordinates would rescale or crop
        // every shape. The name is only a label carried by the vector and does not affect drawing.
        _BorderLeft = ImageVector.Builder(
            name = "border-left",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 15.0f,
            viewportHeight = 15.0f
        ).apply {
            // This path is the left bar, a closed rectangle from x 0.25 to 1.75 and y 1 to 14,
            // which is 1.5 by 13 units. Its vertical span matches the dot rows: the top dots begin
            // at y 1 and the bottom dots end at y 14, so the bar lines up with the dotted outline.
            // Color(0xFF000000) is an ARGB value meaning fully opaque black. EvenOdd and the
            // default nonzero rule fill a single non-crossing rectangle the same way. The rule
            // would only matter if a second subpath were added inside this one.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = PathFillType.EvenOdd
            ) {
                // The outline starts at the top-right corner (1.75, 1). It runs down the right
                // edge to y 14, across the bottom to x 0.25, up the left edge, and back to the
                // start before close() ends the subpath.
                moveTo(1.75f, 1.0f)
                lineTo(1.75f, 14.0f)
                lineTo(0.249999f, 14.0f)
                lineTo(0.25f, 1.0f)
                lineTo(1.75f, 1.0f)
                close()
            }
            // Each dot path from here to the end uses one template in which only the centre
            // changes. The template has the default nonzero fill, no stroke, and a 1 by 1 unit
            // square whose corners are rounded by four quarter arcs of radius 0.5, which together
            // leave a full circle.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                // This dot is centred at (10.5, 7.5). Drawing starts at the dot's top point (10.5,
                // 7), which is the centre minus the radius in y. To move a dot, shift every
                // coordinate in its block by the same amount, because changing only some of them
                // distorts the shape into an uneven blob.
                moveTo(10.5f, 7.0f)
                // This is a zero-length segment: x is already 10.5, so nothing is drawn. These
                // no-op lines stand where straight edges would be if the corner radius were
                // smaller than half the side. With radius 0.5 on a 1-unit square, those edges
                // shrink to zero length.
                horizontalLineTo(10.5f)
                // This is a quarter arc with radius 0.5 on both axes and no rotation. largeArc set
                // to false picks the 90 degree arc rather than the 270 degree one. sweep set to
                // true turns clockwise on screen, because y grows downward, so the arc runs from
                // the top point to the right point (11, 7.5).
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.0f, 7.5f)
                verticalLineTo(7.5f)
                // The next quarter arc runs from the right point to the bottom point (10.5, 8).
                // The two arcs after it go from the bottom to the left point (10, 7.5) and from
                // the left back to the top, completing the circle.
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.5f, 8.0f)
                horizontalLineTo(10.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.5f, 7.0f)
                // The last arc already ends at the start point (10.5, 7), so close() adds no
                // visible edge; it only ends the subpath.
                close()
            }
            // Same template with the centre at (10.5, 13.5), on the bottom row, which spans y 13
            // to 14. Every y value in the block is 6 more than in the block above, and x is
            // unchanged.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(10.5f, 13.0f)
                horizontalLineTo(10.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.5f, 14.0f)
                horizontalLineTo(10.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.5f, 13.0f)
                close()
            }
            // This dot is centred at (12.5, 7.5) on the middle row. The middle row, spanning y 7
            // to 8, has dots at x 4.5, 6.5, 8.5, 10.5, 12.5 and 14.5, spread across the blocks out
            // of order. Path order does not change the picture, because every dot is the same
            // colour and no two dots overlap: centres are 2 units apart and each dot is 1 unit
            // wide.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(12.5f, 7.0f)
                horizontalLineTo(12.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.5f, 8.0f)
                horizontalLineTo(12.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.5f, 7.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(12.5f, 13.0f)
                horizontalLineTo(12.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.5f, 14.0f)
                horizontalLineTo(12.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.5f, 13.0f)
                close()
            }
            // This dot is centred at (8.5, 7.5), where the middle row crosses the x = 8.5 column.
            // It belongs to both the row and the column and is drawn once.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(8.5f, 7.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 8.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 7.0f)
                close()
            }
            // This dot is centred at (14.5, 7.5). Its right edge reaches x 15, which is the right
            // boundary of the viewport, so the rightmost dots touch the edge of the drawn area
            // without being cut off.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(14.5f, 7.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 15.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 8.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 7.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(8.5f, 13.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 14.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 13.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(14.5f, 13.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 15.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 14.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 13.0f)
                close()
            }
            // This dot is centred at (8.5, 5.5) and is the first of the column dots. The x = 8.5
            // column adds dots at y 3.5, 5.5, 9.5 and 11.5, which fill the gaps between the top,
            // middle and bottom rows. Each of these blocks is followed by a twin at x 14.5 with
            // the same y values.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(8.5f, 5.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 5.5f)
                verticalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 6.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 5.5f)
                verticalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 5.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(14.5f, 5.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 15.0f, 5.5f)
                verticalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 6.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 5.5f)
                verticalLineTo(5.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 5.0f)
                close()
            }
            // This dot is centred at (8.5, 3.5) and is paired with (14.5, 3.5) in the next block.
            // Together with the dots at y 5.5, it fills the upper half of both columns between the
            // top row and the middle row.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(8.5f, 3.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 4.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 3.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(14.5f, 3.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 15.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 4.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 3.5f)
                verticalLineTo(3.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 3.0f)
                close()
            }
            // This dot is centred at (8.5, 9.5). Below the middle row the columns continue,
            // spanning y 9 to 10 here and y 11 to 12 in the block after the next one.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(8.5f, 9.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 10.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 9.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(14.5f, 9.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 15.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 10.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 9.5f)
                verticalLineTo(9.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 9.0f)
                close()
            }
            // This dot is centred at (8.5, 11.5) and is the last column dot, filling the gap
            // between the middle row and the bottom row at y 13. It is paired with (14.5, 11.5)
            // just after.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(8.5f, 11.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 12.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 11.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(14.5f, 11.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 15.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 12.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 11.5f)
                verticalLineTo(11.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 11.0f)
                close()
            }
            // This dot is centred at (6.5, 7.5). It is followed by (6.5, 13.5), (4.5, 7.5) and
            // (4.5, 13.5), which fill the left end of the middle and bottom rows. The x = 4.5 dots
            // are the leftmost on the grid, and their left edge at x 4 leaves a gap of 2.25 units
            // after the bar's right edge at x 1.75.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(6.5f, 7.0f)
                horizontalLineTo(6.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.5f, 8.0f)
                horizontalLineTo(6.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.5f, 7.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(6.5f, 13.0f)
                horizontalLineTo(6.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.5f, 14.0f)
                horizontalLineTo(6.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.5f, 13.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(4.5f, 7.0f)
                horizontalLineTo(4.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.5f, 8.0f)
                horizontalLineTo(4.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.0f, 7.5f)
                verticalLineTo(7.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.5f, 7.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(4.5f, 13.0f)
                horizontalLineTo(4.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.5f, 14.0f)
                horizontalLineTo(4.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.0f, 13.5f)
                verticalLineTo(13.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.5f, 13.0f)
                close()
            }
            // This dot is centred at (10.5, 1.5), and the top row starts here. The six top-row
            // dots span y 1 to 2 at x 4.5 to 14.5. They are listed in the order 10.5, 12.5, 8.5,
            // 14.5, 6.5 and 4.5.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(10.5f, 1.0f)
                horizontalLineTo(10.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 11.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.5f, 2.0f)
                horizontalLineTo(10.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 10.5f, 1.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(12.5f, 1.0f)
                horizontalLineTo(12.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 13.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.5f, 2.0f)
                horizontalLineTo(12.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 12.5f, 1.0f)
                close()
            }
            // This dot is centred at (8.5, 1.5). It is the top end of the x = 8.5 column, and the
            // dot at (14.5, 1.5) in the next block does the same for the right-hand column.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(8.5f, 1.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 9.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 2.0f)
                horizontalLineTo(8.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 8.5f, 1.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(14.5f, 1.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 15.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 2.0f)
                horizontalLineTo(14.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 14.5f, 1.0f)
                close()
            }
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(6.5f, 1.0f)
                horizontalLineTo(6.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 7.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.5f, 2.0f)
                horizontalLineTo(6.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 6.5f, 1.0f)
                close()
            }
            // This dot is centred at (4.5, 1.5) and is the last of the 26 dots: six on each of the
            // three rows plus four in each of the two columns. It completes the top-left corner of
            // the dotted outline nearest the bar.
            path(
                fill = SolidColor(Color(0xFF000000)),
                stroke = null,
                strokeLineWidth = 0.0f,
                strokeLineCap = DefaultStrokeLineCap,
                strokeLineJoin = DefaultStrokeLineJoin,
                strokeLineMiter = 4.0f,
                pathFillType = DefaultFillType
            ) {
                moveTo(4.5f, 1.0f)
                horizontalLineTo(4.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 5.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.5f, 2.0f)
                horizontalLineTo(4.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.0f, 1.5f)
                verticalLineTo(1.5f)
                arcTo(0.5f, 0.5f, 0.0f, false, true, 4.5f, 1.0f)
                close()
            }
        }.build()
        // Returns the value just stored. Later calls take the early return at the top of the
        // getter instead of building the vector again.
        return _BorderLeft!!
    }
