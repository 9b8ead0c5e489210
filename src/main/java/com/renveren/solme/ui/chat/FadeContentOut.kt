/*
 * Suspends until the content fade reaches 0 over 340 ms, so callers can run later steps after the
 * content is hidden.
 */
package com.renveren.solme.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun fadeContentOut(contentFade: Animatable<Float, AnimationVector1D>) {
    contentFade.animateTo(0f, tween(340, easing = FastOutSlowInEasing))
}
