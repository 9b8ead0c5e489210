/*
 * Suspends while settling a released pull. It first waits briefly, then decides whether to start a
 * refresh and springs the banner offset back to 0. It writes the shared state that the UI reads.
 */
package com.renveren.solme.ui.circle

import android.view.HapticFeedbackConstants
import android.view.View

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlinx.coroutines.delay

/** 拉动松手 -> 回弹到 0 动画及触发回调 */
suspend fun settlePull(
    rootView: View,
    bannerExtraPx: androidx.compose.runtime.MutableFloatState,
    refreshThresholdPx: Float,
    haptic: HapticFeedback,
    isRefreshing: androidx.compose.runtime.MutableState<Boolean>,
    refreshTrigger: androidx.compose.runtime.MutableIntState,
    pullFeedbackGiven: androidx.compose.runtime.MutableState<Boolean>,
    pullIndicatorVisible: androidx.compose.runtime.MutableState<Boolean>,
) {
    // The offset is read only after this 180 ms wait, so that later value decides the trigger.
    delay(180)
    // For example, with a threshold of 120, an offset of 150 triggers and 100 does not. No refresh
    // triggers while one is already running.
    val trigger = bannerExtraPx.floatValue >= refreshThresholdPx && !isRefreshing.value
    rootView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    if (trigger) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        isRefreshing.value = true
        // Each triggered refresh yields a new counter value.
        refreshTrigger.intValue += 1
    }

    // Suspends until the spring ends. A damping ratio of 0.5 lets it bounce past 0 before resting.
    animate(
        initialValue = bannerExtraPx.floatValue,
        targetValue = 0f,
        initialVelocity = 0f,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
    ) { value, _ -> bannerExtraPx.floatValue = value }

    pullFeedbackGiven.value = false
    // The indicator stays visible when a refresh was started.
    if (!trigger) pullIndicatorVisible.value = false
}
