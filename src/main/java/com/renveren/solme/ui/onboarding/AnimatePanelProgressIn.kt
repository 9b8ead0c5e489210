/*
 * Suspends while the panel progress value eases to 1 over 650 ms, with the same timing and easing
 * as background progress.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animatePanelProgressIn(panelProgress: Animatable<Float, AnimationVector1D>) {
    // If another animation starts on this Animatable meanwhile, this call is cancelled and throws
    // CancellationException.
    panelProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(650, easing = FastOutSlowInEasing),
    )
}
