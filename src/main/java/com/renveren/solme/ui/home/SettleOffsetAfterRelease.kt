/*
 * Animates the offset to 0f with default spring(), the same no-bounce spring animateOffsetTo uses
 * for a zero target.
 */
package com.renveren.solme.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun settleOffsetAfterRelease(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = spring()
    )
}
