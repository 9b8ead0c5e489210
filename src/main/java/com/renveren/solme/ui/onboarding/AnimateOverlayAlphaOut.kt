/*
 * Suspends while the overlay alpha eases down to 0 over 550 ms; it is the only animation here
 * heading toward 0.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateOverlayAlphaOut(overlayAlpha: Animatable<Float, AnimationVector1D>) {
    // A tween with this easing does not overshoot, so alpha stays between its start value and 0.
    overlayAlpha.animateTo(
        targetValue = 0f,
        animationSpec = tween(550, easing = FastOutSlowInEasing),
    )
}
