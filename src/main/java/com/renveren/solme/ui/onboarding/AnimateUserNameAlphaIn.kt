/*
 * Fades the user name alpha in to 1 over 400 ms, suspending the caller until done.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateUserNameAlphaIn(userNameAlpha: Animatable<Float, AnimationVector1D>) {
    // No easing is passed, so tween falls back to its default, FastOutSlowInEasing.
    userNameAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(400),
    )
}
