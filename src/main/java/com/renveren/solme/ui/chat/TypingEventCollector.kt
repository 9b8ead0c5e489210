/*
 * Mirrors typing events into the view model: it stores the event's conversation id while typing
 * and null otherwise.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.DataChangeNotifier
import kotlinx.coroutines.flow.FlowCollector

/**
 * 输入状态事件收集器
 *
 * 记录正在主动输入的会话 ID，停止输入时清空。
 */
class TypingEventCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<DataChangeNotifier.TypingEvent> {
    override suspend fun emit(value: DataChangeNotifier.TypingEvent) {
        // Any stop event clears the value, even one for a conversation other than the stored id.
        viewModel._proactiveTypingConvId.value = if (value.isTyping) value.conversationId else null
    }
}
