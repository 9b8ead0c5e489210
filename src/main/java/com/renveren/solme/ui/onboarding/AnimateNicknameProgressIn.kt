/*
 * Springs the nickname progress value to 1, suspending the caller until the spring settles.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun animateNicknameProgressIn(nicknameProgress: Animatable<Float, AnimationVector1D>) {
    // Damping 0.8 is below 1, so a slight overshoot past 1 is possible, though less bouncy than
    // the avatar spring; the signature animation uses the same spec.
    nicknameProgress.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = Spring.StiffnessMediumLow,
        ),
    )
}
