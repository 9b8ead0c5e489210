/*
 * Suspends while the avatar shift animates to the given X target over 340 ms; closing the circle
 * overlay animates it back to 0.
 */
package com.renveren.solme.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun moveAvatarToTarget(
    avatarShift: Animatable<Float, AnimationVector1D>,
    circleAvatarTargetX: Float
) {
    avatarShift.animateTo(
        circleAvatarTargetX,
        tween(340, easing = FastOutSlowInEasing)
    )
}
