/*
 * Builds the half-2 icon as a Compose ImageVector on first read of this Radix extension property
 * and returns the cached instance on every later read. One black-filled path draws a circle whose
 * right half is solid and whose left half is hollow inside a thin ring.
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

public val Radix.Half2: ImageVector
    get() {
        if (_Half2 != null) {
            return _Half2!!
        }
        _Half2 = Builder(name = "half-2", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 15.0f, viewportHeight = 15.0f).apply {
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType) {
                // The outer disc has a radius of about 6.62 around (7.5, 7.5) and winds clockwise
                // on screen.
                moveTo(7.49915f, 0.876892f)
                curveTo(11.1566f, 0.876892f, 14.1218f, 3.84163f, 14.1222f, 7.49896f)
                curveTo(14.1222f, 11.1566f, 11.1568f, 14.122f, 7.49915f, 14.122f)
                curveTo(3.84181f, 14.1216f, 0.877075f, 11.1564f, 0.877075f, 7.49896f)
                curveTo(0.877487f, 3.84188f, 3.84206f, 0.877303f, 7.49915f, 0.876892f)
                close()
                // The inner left half-disc, with a radius of about 5.67, winds the other way, so
                // the default non-zero fill rule cuts it out. Its straight edge at about x 7.5
                // leaves the right half of the disc filled.
                moveTo(7.49915f, 1.82611f)
                curveTo(4.36673f, 1.82652f, 1.82671f, 4.36655f, 1.82629f, 7.49896f)
                curveTo(1.82629f, 10.6317f, 4.36648f, 13.1714f, 7.49915f, 13.1718f)
                lineTo(7.50012f, 13.1708f)
                verticalLineTo(1.82611f)
                horizontalLineTo(7.49915f)
                close()
            }
        }
                    .build()
        return _Half2!!
    }

/**
 * Null until the first read of Radix.Half2.
 */
private var _Half2: ImageVector? = null
