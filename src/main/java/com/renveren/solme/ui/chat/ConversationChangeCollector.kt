/*
 * Reloads the open conversation's messages into the view model when a conversation-change event
 * arrives. It skips the reload when no conversation is open, while streaming, or just after a
 * direct reload.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.flow.FlowCollector

/**
 * 会话变化事件收集器
 *
 * 会话数据变化时重新加载当前会话的消息。
 */
class ConversationChangeCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<DataChangeNotifier.ConversationChange> {
    override suspend fun emit(value: DataChangeNotifier.ConversationChange) {
        val conversationId = viewModel._currentConversationId.value
        if (conversationId.isNullOrEmpty()) return
        if (viewModel._isStreaming.value) return // 流式中不重载
        // 直接重载后 500ms 内跳过
        if (System.currentTimeMillis() - viewModel.lastDirectReloadAt <= 500) return
        SolmeLog.d("ChatViewModel", "DataChangeNotifier: reloading messages for $conversationId")
        // The event payload is not read; any change reloads the whole list.
        viewModel._messages.value = viewModel.loadMessagesForUi(conversationId)
    }
}
