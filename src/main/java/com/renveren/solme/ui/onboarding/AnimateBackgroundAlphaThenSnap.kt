/*
 * Fades the background alpha to 1 over 500 ms, then jumps background progress straight to 1 once
 * the fade completes.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateBackgroundAlphaThenSnap(
    bgAlpha: Animatable<Float, AnimationVector1D>,
    bgProgress: Animatable<Float, AnimationVector1D>,
) {
    bgAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
    )
    // snapTo runs only after animateTo returns, so progress changes without animation; if the fade
    // is cancelled, this line never runs.
    bgProgress.snapTo(1f)
}
