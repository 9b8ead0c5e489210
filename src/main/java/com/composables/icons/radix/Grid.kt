/*
 * Builds the grid icon as a Compose ImageVector on first read of this Radix extension property,
 * caches it in the file-private field below, and returns that same instance on every later read.
 * The shape is one black-filled path: a rounded square frame with four square cells cut out of it.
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

public val Radix.Grid: ImageVector
    get() {
        // A non-null field means an earlier read already built the vector, so the builder work is
        // skipped.
        if (_Grid != null) {
            return _Grid!!
        }
        // The 15-unit viewport is drawn at 24 dp by default, so one path unit is 1.6 dp, and the
        // 1-unit frame and gutters show 1.6 dp wide.
        _Grid = Builder(name = "grid", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 15.0f, viewportHeight = 15.0f).apply {
            // The stroke is null, so the width, cap, join and miter arguments change nothing; only
            // the fill draws.
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType) {
                // The outer outline spans 1 to 14 on both axes with corner radius 1.5 (edge at
                // 14.0 minus 12.5, where the straight edge starts), and it runs clockwise on
                // screen.
                moveTo(12.6533f, 1.00781f)
                curveTo(13.4097f, 1.08461f, 14.0f, 1.72334f, 14.0f, 2.5f)
                verticalLineTo(12.5f)
                lineTo(13.9922f, 12.6533f)
                curveTo(13.9205f, 13.3593f, 13.3593f, 13.9205f, 12.6533f, 13.9922f)
                lineTo(12.5f, 14.0f)
                horizontalLineTo(2.5f)
                lineTo(2.34668f, 13.9922f)
                curveTo(1.64069f, 13.9205f, 1.07949f, 13.3593f, 1.00781f, 12.6533f)
                lineTo(1.0f, 12.5f)
                verticalLineTo(2.5f)
                curveTo(1.0f, 1.72334f, 1.59028f, 1.08461f, 2.34668f, 1.00781f)
                lineTo(2.5f, 1.0f)
                horizontalLineTo(12.5f)
                lineTo(12.6533f, 1.00781f)
                close()
                // Each cell winds opposite to the outline, so the default non-zero fill rule turns
                // it into a hole. Cells span 2 to 7 and 8 to 13 on each axis, leaving a 1-unit
                // gutter from 7 to 8, and each rounds only its outer corner, with radius 0.5.
                moveTo(2.0f, 8.0f)
                verticalLineTo(12.5f)
                curveTo(2.0f, 12.7761f, 2.22386f, 13.0f, 2.5f, 13.0f)
                horizontalLineTo(7.0f)
                verticalLineTo(8.0f)
                horizontalLineTo(2.0f)
                close()
                moveTo(8.0f, 8.0f)
                verticalLineTo(13.0f)
                horizontalLineTo(12.5f)
                curveTo(12.7761f, 13.0f, 13.0f, 12.7761f, 13.0f, 12.5f)
                verticalLineTo(8.0f)
                horizontalLineTo(8.0f)
                close()
                moveTo(2.5f, 2.0f)
                curveTo(2.22386f, 2.0f, 2.0f, 2.22386f, 2.0f, 2.5f)
                verticalLineTo(7.0f)
                horizontalLineTo(7.0f)
                verticalLineTo(2.0f)
                horizontalLineTo(2.5f)
                close()
                moveTo(8.0f, 7.0f)
                horizontalLineTo(13.0f)
                verticalLineTo(2.5f)
                curveTo(13.0f, 2.22386f, 12.7761f, 2.0f, 12.5f, 2.0f)
                horizontalLineTo(8.0f)
                verticalLineTo(7.0f)
                close()
            }
        }
                    .build()
        return _Grid!!
    }

/**
 * Null until the first read of Radix.Grid; only the getter above writes it.
 */
private var _Grid: ImageVector? = null
