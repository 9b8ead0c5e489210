/*
 * Holds one star's 3D position, appearance, twinkle parameters and the day entry, with optional
 * dream text, that it represents.
 */
package com.renveren.solme.ui.starmap

data class StarPoint(
    val x: Float,
    val y: Float,
    val z: Float,
    val size: Float,
    val hue: Float,
    val dayIndex: Int,
    val date: String,
    val content: String,
    val hasDaily: Boolean,
    val hasDream: Boolean,
    val dream: String?,
    val twinklePhase: Float,
    val twinkleAmp: Float,
    val twinkleFreq: Float,
    val bright: Boolean,
    val dimmed: Boolean
)
