/*
 * Springs the signature progress value to 1, suspending the caller until the spring settles.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun animateSignatureProgressIn(signatureProgress: Animatable<Float, AnimationVector1D>) {
    // A spring has no fixed duration: it finishes when it settles, and with damping 0.8 it may
    // pass slightly beyond 1 first; the nickname animation uses the same spec.
    signatureProgress.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.8f,
            stiffness = Spring.StiffnessMediumLow,
        ),
    )
}
