/*
 * On every message-list emission, if a token count is pending, waits 500 ms and then publishes it
 * as both contextTokens and the last actual input count, clearing the pending slot.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.model.Message
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/**
 * 延迟 token 显示收集器
 *
 * 消息列表更新后，延迟 500ms 再显示待定的 token 数。
 */
class PendingTokensCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        val pending = viewModel._pendingInputTokens
        if (pending != null) {
            // The delay suspends inside emit, so this collector handles the next list only after
            // it.
            delay(500L)
            viewModel.contextTokens = pending
            viewModel._lastActualInputTokens.value = pending
            viewModel._pendingInputTokens = null
        }
    }
}
