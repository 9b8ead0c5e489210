/*
 * Disposal result for a Compose effect; calling dispose hands off to AppUsageTracker.onChatStop.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.DisposableEffectResult

import com.renveren.solme.data.usage.AppUsageTracker

internal class ChatStopDisposable : DisposableEffectResult {
    override fun dispose() {
        // 当 ChatScreen 退出时，停止用量计时
        AppUsageTracker.onChatStop()
    }
}
