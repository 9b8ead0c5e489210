/*
 * Supplies a filled black icon as an extension property on Radix, building one path on a 15 by 15
 * viewport on first read and returning the cached ImageVector afterwards. The path has five closed
 * subpaths: a full-width bar near the bottom, a small rounded cap, a letter-like outline whose
 * inner triangle is cut out by opposite winding, and a downward arrow.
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
 * Null until the first read of the property assigns it.
 */
private var _AlignBaseline: ImageVector? = null

public val Radix.AlignBaseline: ImageVector
    get() {
        if (_AlignBaseline == null) {
            _AlignBaseline = ImageVector.Builder(
                name = "align-baseline",
                defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp,
                viewportWidth = 15.0f,
                viewportHeight = 15.0f
            ).apply {
                // Only the fill is painted; the stroke settings do nothing because stroke is null.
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
                    // Bar from about x 0.1 to 14.9 and y 13.1 to 13.9, 0.8 units thick, with
                    // rounded ends.
                    moveTo(14.5809f, 13.1084f)
                    curveTo(14.763f, 13.1459f, 14.9003f, 13.3069f, 14.9003f, 13.5f)
                    curveTo(14.9003f, 13.6932f, 14.763f, 13.8541f, 14.5809f, 13.8916f)
                    lineTo(14.4999f, 13.9004f)
                    horizontalLineTo(0.499878f)
                    curveTo(0.279006f, 13.9004f, 0.0994873f, 13.7209f, 0.0994873f, 13.5f)
                    curveTo(0.0995038f, 13.2792f, 0.279016f, 13.0997f, 0.499878f, 13.0996f)
                    horizontalLineTo(14.4999f)
                    lineTo(14.5809f, 13.1084f)
                    close()
                    // Fills the rounded foot below the chord from (7.97, 10.74) to (7.03, 10.40).
                    // The next subpath crosses that same chord with straight lines, so this piece
                    // supplies the curved end.
                    moveTo(7.97058f, 10.7393f)
                    curveTo(7.8769f, 10.999f, 7.5897f, 11.1337f, 7.32996f, 11.0401f)
                    curveTo(7.0706f, 10.9463f, 6.93592f, 10.6599f, 7.02917f, 10.4004f)
                    lineTo(7.97058f, 10.7393f)
                    close()
                    // Outline with its apex near (10.5, 1.75) and legs ending near (13.97, 10.40)
                    // and (7.03, 10.40), joined by a crossbar edge at y 8.016 between x 8.953 and
                    // 12.047. It is traced clockwise on screen, the opposite of the closing
                    // triangle.
                    moveTo(10.4999f, 1.75003f)
                    curveTo(10.7105f, 1.75005f, 10.899f, 1.88199f, 10.9706f, 2.08011f)
                    lineTo(13.9706f, 10.4004f)
                    curveTo(14.0639f, 10.66f, 13.9292f, 10.9463f, 13.6698f, 11.0401f)
                    curveTo(13.4101f, 11.1337f, 13.1228f, 10.999f, 13.0292f, 10.7393f)
                    lineTo(12.0468f, 8.01566f)
                    horizontalLineTo(8.953f)
                    lineTo(7.97058f, 10.7393f)
                    lineTo(7.49988f, 10.5694f)
                    lineTo(7.02917f, 10.4004f)
                    lineTo(10.0292f, 2.08011f)
                    lineTo(10.0614f, 2.00882f)
                    curveTo(10.1482f, 1.85093f, 10.3156f, 1.75008f, 10.4999f, 1.75003f)
                    close()
                    // Vertical shaft 0.8 units wide running from y 2.1 to 9.53. Two diagonal arms
                    // reach out to (0.22, 8.22) and (4.78, 8.22) and meet at the point (2.5,
                    // 10.9).
                    moveTo(2.49988f, 2.09964f)
                    curveTo(2.72061f, 2.09985f, 2.90027f, 2.27925f, 2.90027f, 2.50003f)
                    verticalLineTo(9.53323f)
                    lineTo(4.21667f, 8.21683f)
                    curveTo(4.3729f, 8.06078f, 4.62693f, 8.06067f, 4.78308f, 8.21683f)
                    curveTo(4.93901f, 8.373f, 4.93905f, 8.62709f, 4.78308f, 8.78323f)
                    lineTo(2.78308f, 10.7832f)
                    curveTo(2.70816f, 10.8582f, 2.60582f, 10.9003f, 2.49988f, 10.9004f)
                    curveTo(2.3939f, 10.9004f, 2.29167f, 10.8581f, 2.21667f, 10.7832f)
                    lineTo(0.216675f, 8.78323f)
                    lineTo(0.165894f, 8.71976f)
                    curveTo(0.0635299f, 8.56452f, 0.0800509f, 8.35345f, 0.216675f, 8.21683f)
                    curveTo(0.353304f, 8.08036f, 0.564425f, 8.06372f, 0.719604f, 8.16605f)
                    lineTo(0.783081f, 8.21683f)
                    lineTo(2.09949f, 9.53323f)
                    verticalLineTo(2.50003f)
                    curveTo(2.09949f, 2.27912f, 2.27896f, 2.09964f, 2.49988f, 2.09964f)
                    close()
                    // Triangle (9.26, 7.17), (11.74, 7.17), (10.5, 3.72), wound counter-clockwise
                    // on screen. Under the default non-zero rule its area winds to zero and shows
                    // as a hole.
                    moveTo(9.25867f, 7.16605f)
                    horizontalLineTo(11.7411f)
                    lineTo(10.4999f, 3.72464f)
                    lineTo(9.25867f, 7.16605f)
                    close()
                }
            }.build()
        }
        // Assigned above when it was null, so the assertion holds.
        return _AlignBaseline!!
    }
