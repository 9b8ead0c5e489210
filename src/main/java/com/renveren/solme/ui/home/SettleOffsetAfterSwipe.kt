/*
 * Springs offsetX back to zero; calling animateTo cancels any animation already running on the
 * same Animatable.
 */
package com.renveren.solme.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun settleOffsetAfterSwipe(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = spring()
    )
}
