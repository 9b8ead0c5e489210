/*
 * Effect result whose dispose does nothing, for effects without cleanup.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() {}
}
