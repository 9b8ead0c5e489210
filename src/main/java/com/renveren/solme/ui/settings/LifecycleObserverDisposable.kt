/*
 * Cleanup result for a Compose DisposableEffect: when the effect leaves composition or restarts,
 * dispose detaches the observer so the lifecycle stops delivering events to it.
 */
package com.renveren.solme.ui.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
