/*
 * Supplies a filled black vector icon as an extension property on Radix. The getter builds an
 * ImageVector from one path on a 15 by 15 viewport the first time it is read, keeps it in a
 * file-private field, and returns that stored instance on later reads. The path holds four closed
 * subpaths, and the default non-zero fill rule turns their winding directions into the final
 * shape.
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
 * Holds the built icon; it stays null until the first read of the property below fills it.
 */
private var _Accessibility: ImageVector? = null

public val Radix.Accessibility: ImageVector
    get() {
        if (_Accessibility == null) {
            // The 15-unit viewport is scaled to 24 dp, a factor of 1.6, so the viewport centre at
            // 7.5 lands at 12 dp.
            _Accessibility = ImageVector.Builder(
                name = "accessibility",
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 15.0f,
                viewportHeight = 15.0f
            ).apply {
                // Only the fill is drawn; with stroke set to null, the stroke width, cap, join and
                // miter values have no visible effect.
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
                    // Outer circle of radius about 6.62 around (7.5, 7.5), traced clockwise on
                    // screen: top, right, bottom, then left.
                    moveTo(7.49927f, 0.877014f)
                    curveTo(11.1567f, 0.877014f, 14.1219f, 3.84175f, 14.1223f, 7.49908f)
                    curveTo(14.1223f, 11.1567f, 11.1569f, 14.1221f, 7.49927f, 14.1221f)
                    curveTo(3.84193f, 14.1217f, 0.877197f, 11.1565f, 0.877197f, 7.49908f)
                    curveTo(0.877608f, 3.842f, 3.84219f, 0.877426f, 7.49927f, 0.877014f)
                    close()
                    // Inner circle of radius about 5.67, traced the other way round. Under the
                    // non-zero rule its inside winds to zero, so only a ring about 0.95 units
                    // (about 1.52 dp) thick is filled.
                    moveTo(7.49927f, 1.82623f)
                    curveTo(4.36686f, 1.82664f, 1.82683f, 4.36667f, 1.82642f, 7.49908f)
                    curveTo(1.82642f, 10.6318f, 4.3666f, 13.1715f, 7.49927f, 13.1719f)
                    curveTo(10.6323f, 13.1719f, 13.1721f, 10.6321f, 13.1721f, 7.49908f)
                    curveTo(13.1717f, 4.36642f, 10.632f, 1.82623f, 7.49927f, 1.82623f)
                    close()
                    // A single outline from (10.45, 5.31) around side points near x 4 and 11 and
                    // two lower ends near y 12.3. Every point lies within the ring's hole, so it
                    // is filled on its own winding.
                    moveTo(10.4534f, 5.31061f)
                    curveTo(10.7201f, 5.23914f, 10.9942f, 5.39739f, 11.0657f, 5.66412f)
                    curveTo(11.1371f, 5.93082f, 10.9789f, 6.20497f, 10.7122f, 6.27643f)
                    lineTo(8.74634f, 6.8028f)
                    curveTo(8.74634f, 6.8028f, 8.74634f, 7.66701f, 8.74634f, 8.26959f)
                    curveTo(8.74634f, 8.8722f, 9.62622f, 11.6973f, 9.62622f, 11.6973f)
                    curveTo(9.69765f, 11.964f, 9.53942f, 12.2382f, 9.27271f, 12.3096f)
                    curveTo(9.00611f, 12.3808f, 8.73187f, 12.2227f, 8.6604f, 11.9561f)
                    curveTo(8.6604f, 11.9561f, 7.91969f, 9.1274f, 7.86841f, 9.00006f)
                    curveTo(7.81967f, 8.87277f, 7.64966f, 8.87311f, 7.64966f, 8.87311f)
                    horizontalLineTo(7.34302f)
                    curveTo(7.33713f, 8.87315f, 7.16884f, 8.87496f, 7.12427f, 9.00006f)
                    curveTo(7.06931f, 9.12902f, 6.33622f, 11.9402f, 6.3313f, 11.959f)
                    curveTo(6.25983f, 12.2258f, 5.98573f, 12.384f, 5.71899f, 12.3126f)
                    curveTo(5.45246f, 12.241f, 5.29404f, 11.9669f, 5.36548f, 11.7003f)
                    curveTo(5.37084f, 11.683f, 6.24634f, 8.87035f, 6.24634f, 8.26959f)
                    verticalLineTo(6.80084f)
                    lineTo(4.28735f, 6.27643f)
                    curveTo(4.02087f, 6.20492f, 3.86268f, 5.93066f, 3.93384f, 5.66412f)
                    curveTo(4.00529f, 5.39745f, 4.27947f, 5.23925f, 4.54614f, 5.31061f)
                    curveTo(4.54614f, 5.31061f, 6.20058f, 5.87311f, 6.84595f, 5.87311f)
                    horizontalLineTo(8.15552f)
                    curveTo(8.79825f, 5.87284f, 10.4383f, 5.31573f, 10.4534f, 5.31061f)
                    close()
                    // Disc of radius 1.125 centred at (7.5, 3.995), built from four cubic
                    // quarter-arcs; it also sits inside the hole, so it fills solid.
                    moveTo(7.50024f, 2.87018f)
                    curveTo(8.12156f, 2.87018f, 8.62524f, 3.37386f, 8.62524f, 3.99518f)
                    curveTo(8.62519f, 4.61645f, 8.12153f, 5.12018f, 7.50024f, 5.12018f)
                    curveTo(6.87904f, 5.12008f, 6.3753f, 4.61639f, 6.37524f, 3.99518f)
                    curveTo(6.37524f, 3.37392f, 6.87901f, 2.87028f, 7.50024f, 2.87018f)
                    close()
                }
            }.build()
        }
        // The value is non-null here because the branch above assigned the field whenever it was
        // still null.
        return _Accessibility!!
    }
