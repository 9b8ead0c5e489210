/*
 * Value type for a star: x, y, z, size, hue, alpha; bright defaults false.
 */
package com.renveren.solme.ui.starmap

data class BgStar(
    val x: Float, val y: Float, val z: Float,
    val size: Float, val hue: Float, val baseAlpha: Float,
    val bright: Boolean = false
)
