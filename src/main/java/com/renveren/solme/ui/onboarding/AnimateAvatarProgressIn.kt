/*
 * Suspends the caller while the avatar progress value springs to 1, so an onboarding sequence can
 * await it before starting its next step.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun animateAvatarProgressIn(avatarProgress: Animatable<Float, AnimationVector1D>) {
    // Medium-bouncy damping lets the value overshoot past 1 briefly before settling, so code
    // reading it should allow values above 1.
    avatarProgress.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessMediumLow,
        ),
    )
}
