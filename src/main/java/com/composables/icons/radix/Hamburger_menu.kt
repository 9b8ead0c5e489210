/*
 * Builds the hamburger-menu icon as a Compose ImageVector on first read of this Radix extension
 * property, stores it in the file-private field, and returns that instance on later reads. One
 * black-filled path draws three horizontal bars, starting with the bottom one.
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

public val Radix.HamburgerMenu: ImageVector
    get() {
        // An earlier read has already built the vector, so it is reused.
        if (_HamburgerMenu != null) {
            return _HamburgerMenu!!
        }
        _HamburgerMenu = Builder(name = "hamburger-menu", defaultWidth = 24.0.dp,
                defaultHeight = 24.0.dp, viewportWidth = 15.0f, viewportHeight = 15.0f).apply {
            path(fill = SolidColor(Color(0xFF000000)), stroke = null, strokeLineWidth =
                    0.0f, strokeLineCap = DefaultStrokeLineCap, strokeLineJoin = DefaultStrokeLineJoin, strokeLineMiter =
                    4.0f, pathFillType = DefaultFillType) {
                // The bottom bar spans x 1 to 14 and y 11 to 12, 1 unit thick. Its left end is a
                // semicircle of radius 0.5 around (1.5, 11.5). Its right end rounds out to x 14
                // through curves that start at 13.6006 and join the straight edges with short
                // lineTo steps.
                moveTo(13.6006f, 11.0098f)
                curveTo(13.8286f, 11.0563f, 14.0f, 11.2583f, 14.0f, 11.5f)
                curveTo(14.0f, 11.7417f, 13.8286f, 11.9437f, 13.6006f, 11.9902f)
                lineTo(13.5f, 12.0f)
                horizontalLineTo(1.5f)
                curveTo(1.22386f, 12.0f, 1.0f, 11.7761f, 1.0f, 11.5f)
                curveTo(1.0f, 11.2239f, 1.22386f, 11.0f, 1.5f, 11.0f)
                horizontalLineTo(13.5f)
                lineTo(13.6006f, 11.0098f)
                close()
                // The middle and top bars repeat the same shape, each 4 units higher, with centres
                // at y 7.5 and 3.5.
                moveTo(13.6006f, 7.00977f)
                curveTo(13.8286f, 7.05629f, 14.0f, 7.25829f, 14.0f, 7.5f)
                curveTo(14.0f, 7.74171f, 13.8286f, 7.94371f, 13.6006f, 7.99023f)
                lineTo(13.5f, 8.0f)
                horizontalLineTo(1.5f)
                curveTo(1.22386f, 8.0f, 1.0f, 7.77614f, 1.0f, 7.5f)
                curveTo(1.0f, 7.22386f, 1.22386f, 7.0f, 1.5f, 7.0f)
                horizontalLineTo(13.5f)
                lineTo(13.6006f, 7.00977f)
                close()
                moveTo(13.6006f, 3.00977f)
                curveTo(13.8286f, 3.05629f, 14.0f, 3.25829f, 14.0f, 3.5f)
                curveTo(14.0f, 3.74171f, 13.8286f, 3.94371f, 13.6006f, 3.99023f)
                lineTo(13.5f, 4.0f)
                horizontalLineTo(1.5f)
                curveTo(1.22386f, 4.0f, 1.0f, 3.77614f, 1.0f, 3.5f)
                curveTo(1.0f, 3.22386f, 1.22386f, 3.0f, 1.5f, 3.0f)
                horizontalLineTo(13.5f)
                lineTo(13.6006f, 3.00977f)
                close()
            }
        }
                    .build()
        return _HamburgerMenu!!
    }

/**
 * Null until the first read of Radix.HamburgerMenu.
 */
private var _HamburgerMenu: ImageVector? = null
