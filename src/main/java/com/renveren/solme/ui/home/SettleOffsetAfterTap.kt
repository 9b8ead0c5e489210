/*
 * Animates the offset to 0f with default spring settings, starting from its current value and
 * velocity.
 */
package com.renveren.solme.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun settleOffsetAfterTap(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = spring()
    )
}
