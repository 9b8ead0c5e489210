/*
 * Suspends while the translation animatable tweens to 0 over 220 ms, returning a bubble to its
 * resting offset.
 */
package com.renveren.solme.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 气泡位移归位：translation 在 220ms 内动画到 0 */
suspend fun animateTranslationToZero(
    translation: Animatable<Float, AnimationVector1D>
) {
    translation.animateTo(0f, tween(220))
}
