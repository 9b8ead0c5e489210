/*
 * Ends a disposable effect by unregistering the detail receiver, which must have been registered
 * on this same context.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val context: Context,
    private val receiver: MomentDetailReceiver,
) : DisposableEffectResult {
    override fun dispose() { context.unregisterReceiver(receiver) }
}
