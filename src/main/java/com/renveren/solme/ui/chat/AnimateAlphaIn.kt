/*
 * Suspends while the alpha animatable tweens to 1 over 220 ms, fading a bubble in.
 */
package com.renveren.solme.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 气泡淡入：alpha 在 220ms 内动画到 1 */
suspend fun animateAlphaIn(alpha: Animatable<Float, AnimationVector1D>) {
    alpha.animateTo(1f, tween(220))
}
