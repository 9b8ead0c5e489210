/*
 * Reverses the circle transition by running three animations in parallel inside one
 * coroutineScope, which suspends the caller until every child finishes.
 */
package com.renveren.solme.ui.profile

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// 원형 전환을 되돌리며 세 애니메이션을 동시에 실행하고, 마지막으로 시작한 Job을 돌려준다.
internal suspend fun reverseCircleTransition(
    circleAnim: Animatable<Float, AnimationVector1D>,
    avatarShift: Animatable<Float, AnimationVector1D>,
    contentFade: Animatable<Float, AnimationVector1D>
): Job = coroutineScope {
    launch {
        // At 650 ms the circle outlasts the 340 ms avatar and fade animations, so it sets the
        // total duration.
        circleAnim.animateTo(0f, tween(650, 0, FastOutSlowInEasing))
    }

    launch {
        avatarShift.animateTo(0f, tween(340, 0, FastOutSlowInEasing))
    }

    launch {
        contentFade.animateTo(1f, tween(340, 0, FastOutSlowInEasing))
    }
}
