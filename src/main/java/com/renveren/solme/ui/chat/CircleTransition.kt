/*
 * Starts three animations at once in the receiver scope and returns immediately, without waiting
 * for any of them to finish.
 */
package com.renveren.solme.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.runCircleTransition(
    avatarShift: Animatable<Float, AnimationVector1D>,
    circleAvatarTargetX: Float,
    contentFade: Animatable<Float, AnimationVector1D>,
    circleAnim: Animatable<Float, AnimationVector1D>,
) {
    launch { moveAvatarToTarget(avatarShift, circleAvatarTargetX) }
    launch { fadeContentOut(contentFade) }
    launch {
        // The circle's progress runs from its current value to 1 over 700 ms, using FastOutSlowIn
        // easing.
        circleAnim.animateTo(1f, tween(700, easing = FastOutSlowInEasing))
    }
}
