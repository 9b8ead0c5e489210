/*
 * Supplies a filled black icon as an extension property on Radix, building it from one closed
 * subpath on a 15 by 15 viewport on first read and returning the cached ImageVector afterwards.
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
 * Null until the property's first read stores the built icon.
 */
private var _AlignBottom: ImageVector? = null

public val Radix.AlignBottom: ImageVector
    get() {
        if (_AlignBottom == null) {
            _AlignBottom = ImageVector.Builder(
                name = "align-bottom",
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 15.0f,
                viewportHeight = 15.0f
            ).apply {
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
                    // A single outline: a column from x 6 to 9 rising from y 14 to 2, with top
                    // corners drawn as radius-1 quarter-arcs using control offset 0.55228. It
                    // joins a base bar from x 1 to 14 and y 14 to 15 that has half-unit round
                    // ends.
                    moveTo(8.0f, 2.0f)
                    curveTo(8.55228f, 2.0f, 9.0f, 2.44772f, 9.0f, 3.0f)
                    verticalLineTo(14.0f)
                    horizontalLineTo(13.5f)
                    curveTo(13.7761f, 14.0f, 14.0f, 14.2239f, 14.0f, 14.5f)
                    curveTo(14.0f, 14.7761f, 13.7761f, 15.0f, 13.5f, 15.0f)
                    horizontalLineTo(1.5f)
                    curveTo(1.22386f, 15.0f, 1.0f, 14.7761f, 1.0f, 14.5f)
                    curveTo(1.0f, 14.2239f, 1.22386f, 14.0f, 1.5f, 14.0f)
                    horizontalLineTo(6.0f)
                    verticalLineTo(3.0f)
                    curveTo(6.0f, 2.44772f, 6.44772f, 2.0f, 7.0f, 2.0f)
                    horizontalLineTo(8.0f)
                    close()
                }
            }.build()
        }
        // Set above when null, so the assertion holds.
        return _AlignBottom!!
    }
