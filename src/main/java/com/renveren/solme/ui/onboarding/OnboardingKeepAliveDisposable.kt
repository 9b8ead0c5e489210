/*
 * Wraps a lifecycle observer as a Compose DisposableEffect result, so leaving the composition
 * detaches the observer from its owner.
 */
package com.renveren.solme.ui.onboarding

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 释放时从 [lifecycleOwner] 上移除 [observer]。
 */
class OnboardingKeepAliveDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
