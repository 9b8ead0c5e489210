/*
 * After a short pause, gives a haptic tap, springs a banner's extra offset back to zero, and then
 * clears the flag recording that feedback was given.
 */
package com.renveren.solme.ui.chat

import android.view.HapticFeedbackConstants
import android.view.View

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

suspend fun runPullFeedback(
    rootView: View,
    bannerExtraPx: MutableFloatState,
    pullFeedbackGiven: MutableState<Boolean>,
) {
    delay(180)
    rootView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    // The spring has damping 0.5 and writes every frame into the state, so the offset overshoots
    // past 0 before it settles.
    animate(
        initialValue = bannerExtraPx.floatValue,
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
    ) { value, _ ->
        bannerExtraPx.floatValue = value
    }
    // This is reached only if the coroutine isn't cancelled during the delay or the animation.
    pullFeedbackGiven.value = false
}
