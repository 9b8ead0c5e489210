package com.renveren.solme.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

/**
 * Icon, tint and size used to draw the streak flame.
 */
data class SparkLevel(
    val icon: ImageVector,
    val color: Color,
    val size: Dp,
)
