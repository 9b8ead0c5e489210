/*
 * Suspends until the background progress value eases from wherever it currently is to 1 over 650
 * ms.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateBackgroundProgressIn(bgProgress: Animatable<Float, AnimationVector1D>) {
    // FastOutSlowInEasing starts quickly and decelerates toward the end; the 650 ms matches the
    // panel animation.
    bgProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(650, easing = FastOutSlowInEasing),
    )
}
