/*
 * Springs the horizontal offset to a target.
 */
package com.renveren.solme.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

suspend fun animateOffsetTo(
    offsetX: Animatable<Float, AnimationVector1D>,
    target: Float
) {
    // A target of 0f closes with no overshoot; any other target settles with a slight bounce at
    // damping ratio 0.6.
    offsetX.animateTo(
        targetValue = target,
        animationSpec = spring(
            dampingRatio = if (target == 0f) Spring.DampingRatioNoBouncy else 0.6f
        )
    )
}
