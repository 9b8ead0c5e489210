/*
 * Reverses the circle overlay: the circle returns to 0, the avatar shift returns to 0 and the
 * content fade returns to 1, all at once.
 */
package com.renveren.solme.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.closeCircleOverlay(
    circleAnim: Animatable<Float, AnimationVector1D>,
    avatarShift: Animatable<Float, AnimationVector1D>,
    contentFade: Animatable<Float, AnimationVector1D>
) {
    // Each launch returns immediately, so the avatar and content settle at 340 ms while the circle
    // keeps shrinking until 650 ms.
    launch { circleAnim.animateTo(0f, tween(650, easing = FastOutSlowInEasing)) }
    launch { avatarShift.animateTo(0f, tween(340, easing = FastOutSlowInEasing)) }
    launch { contentFade.animateTo(1f, tween(340, easing = FastOutSlowInEasing)) }
}
