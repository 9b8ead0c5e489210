/*
 * Builds the group icon as a Compose ImageVector on first read of this Radix extension property
 * and keeps it in the file-private field for every later read. One black-filled path draws a
 * dashed square outline from 0.95 to 13.95 on each axis. The outline is made of eight separate
 * 1-unit-thick pieces: an L-shaped bracket at each corner and a straight dash in the middle of
 * each side. The pieces never touch, so the fill rule has no effect on them.
 */
package com.composables.icons.radix

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.ImageVector.Builder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val Radix.Group: ImageVector
    get() {
        // Skips the builder when an earlier read has already stored the vector.
        if (_Group != null) {
            return _Group!!
        }
        // At the default 24 dp over a 15-unit viewport, each 1-unit-thick piece draws 1.6 dp
        // thick.
        _Group = Builder(name = "group", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 15.0f, viewportHeight = 15.0f).apply {
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType) {
                // The bottom-left bracket has a vertical arm from y 10.95 to 13.95 and a
                // horizontal arm from x 0.95 to 3.95. Its free ends are semicircles of radius 0.5,
                // drawn with control points 0.27614 from the ends, which is 0.5 times the usual
                // 0.5523 cubic circle factor. Its inner corner at (1.95, 12.95) is square.
                moveTo(1.44995f, 10.95f)
                curveTo(1.72609f, 10.95f, 1.94995f, 11.1738f, 1.94995f, 11.45f)
                verticalLineTo(12.95f)
                horizontalLineTo(3.44995f)
                curveTo(3.72609f, 12.95f, 3.94995f, 13.1738f, 3.94995f, 13.45f)
                curveTo(3.94995f, 13.7261f, 3.72609f, 13.95f, 3.44995f, 13.95f)
                horizontalLineTo(1.44995f)
                curveTo(1.17381f, 13.95f, 0.949951f, 13.7261f, 0.949951f, 13.45f)
                verticalLineTo(11.45f)
                curveTo(0.949951f, 11.1738f, 1.17381f, 10.95f, 1.44995f, 10.95f)
                close()
                // The bottom dash runs from x 5.45 to 9.45. With the brackets ending at 3.95 and
                // starting at 10.95, each gap is 1.5 units, the same gap used on every side.
                moveTo(8.94995f, 12.95f)
                curveTo(9.22609f, 12.95f, 9.44995f, 13.1738f, 9.44995f, 13.45f)
                curveTo(9.44995f, 13.7261f, 9.22609f, 13.95f, 8.94995f, 13.95f)
                horizontalLineTo(5.94995f)
                curveTo(5.67381f, 13.95f, 5.44995f, 13.7261f, 5.44995f, 13.45f)
                curveTo(5.44995f, 13.1738f, 5.67381f, 12.95f, 5.94995f, 12.95f)
                horizontalLineTo(8.94995f)
                close()
                // Bottom-right bracket, mirroring the bottom-left one; the step from 12.949 to
                // 12.95 still leaves its inner corner square.
                moveTo(13.45f, 10.95f)
                curveTo(13.7261f, 10.95f, 13.95f, 11.1738f, 13.95f, 11.45f)
                verticalLineTo(13.45f)
                curveTo(13.9499f, 13.7261f, 13.7261f, 13.9499f, 13.45f, 13.95f)
                horizontalLineTo(11.45f)
                curveTo(11.1738f, 13.95f, 10.95f, 13.7261f, 10.95f, 13.45f)
                curveTo(10.95f, 13.1738f, 11.1738f, 12.95f, 11.45f, 12.95f)
                horizontalLineTo(12.949f)
                lineTo(12.95f, 11.45f)
                curveTo(12.95f, 11.1738f, 13.1738f, 10.95f, 13.45f, 10.95f)
                close()
                // The left and right dashes span y 5.45 to 9.45, matching the bottom dash.
                moveTo(1.44995f, 5.44995f)
                curveTo(1.72609f, 5.44995f, 1.94995f, 5.67381f, 1.94995f, 5.94995f)
                verticalLineTo(8.94995f)
                curveTo(1.94995f, 9.22609f, 1.72609f, 9.44995f, 1.44995f, 9.44995f)
                curveTo(1.17381f, 9.44995f, 0.949951f, 9.22609f, 0.949951f, 8.94995f)
                verticalLineTo(5.94995f)
                curveTo(0.949951f, 5.67381f, 1.17381f, 5.44995f, 1.44995f, 5.44995f)
                close()
                moveTo(13.45f, 5.44995f)
                curveTo(13.7261f, 5.44995f, 13.95f, 5.67381f, 13.95f, 5.94995f)
                verticalLineTo(8.94995f)
                curveTo(13.95f, 9.22609f, 13.7261f, 9.44995f, 13.45f, 9.44995f)
                curveTo(13.1738f, 9.44995f, 12.95f, 9.22609f, 12.95f, 8.94995f)
                verticalLineTo(5.94995f)
                curveTo(12.95f, 5.67381f, 13.1738f, 5.44995f, 13.45f, 5.44995f)
                close()
                // Top-left bracket; its outer corner is a quarter turn of radius 0.5 split into
                // two curves at the 45-degree point (1.09644, 1.09644), while each other bracket
                // draws that corner with one curve.
                moveTo(3.44995f, 0.949951f)
                curveTo(3.72609f, 0.949951f, 3.94995f, 1.17381f, 3.94995f, 1.44995f)
                curveTo(3.94995f, 1.72609f, 3.72609f, 1.94995f, 3.44995f, 1.94995f)
                horizontalLineTo(1.94995f)
                verticalLineTo(3.44995f)
                curveTo(1.94995f, 3.72609f, 1.72609f, 3.94995f, 1.44995f, 3.94995f)
                curveTo(1.17382f, 3.94994f, 0.949953f, 3.72609f, 0.949951f, 3.44995f)
                verticalLineTo(1.44995f)
                curveTo(0.949951f, 1.31734f, 1.00267f, 1.1902f, 1.09644f, 1.09644f)
                curveTo(1.1902f, 1.00267f, 1.31734f, 0.949951f, 1.44995f, 0.949951f)
                horizontalLineTo(3.44995f)
                close()
                // Top-right bracket, mirrored from the top-left one across x 7.45.
                moveTo(13.449f, 0.949951f)
                curveTo(13.7251f, 0.949951f, 13.95f, 1.17381f, 13.95f, 1.44995f)
                verticalLineTo(3.44995f)
                curveTo(13.95f, 3.72609f, 13.7261f, 3.94994f, 13.45f, 3.94995f)
                curveTo(13.1738f, 3.94995f, 12.95f, 3.72609f, 12.95f, 3.44995f)
                verticalLineTo(1.94995f)
                horizontalLineTo(11.45f)
                curveTo(11.1738f, 1.94995f, 10.95f, 1.72609f, 10.95f, 1.44995f)
                curveTo(10.95f, 1.17381f, 11.1738f, 0.949951f, 11.45f, 0.949951f)
                horizontalLineTo(13.449f)
                close()
                // Top dash, with the same 4-unit span as the bottom one.
                moveTo(8.94995f, 0.949951f)
                curveTo(9.22609f, 0.949951f, 9.44995f, 1.17381f, 9.44995f, 1.44995f)
                curveTo(9.44995f, 1.72609f, 9.22609f, 1.94995f, 8.94995f, 1.94995f)
                horizontalLineTo(5.94995f)
                curveTo(5.67381f, 1.94995f, 5.44995f, 1.72609f, 5.44995f, 1.44995f)
                curveTo(5.44995f, 1.17381f, 5.67381f, 0.949951f, 5.94995f, 0.949951f)
                horizontalLineTo(8.94995f)
                close()
            }
        }
                    .build()
        // Returns the stored vector, so all callers share one instance.
        return _Group!!
    }

/**
 * Null until the first read of Radix.Group.
 */
private var _Group: ImageVector? = null
