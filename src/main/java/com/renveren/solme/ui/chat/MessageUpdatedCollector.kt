/*
 * Reloads messages when a message-updated event names the open conversation. If a token count is
 * pending, it then schedules that count to be shown half a second later on the main thread.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * messageUpdated 事件收集器
 *
 * 收到通知后重新加载当前会话的消息。
 * 在协程中运行，因为 Flow 的 emit 是挂起函数。
 */
class MessageUpdatedCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val conversationId = viewModel._currentConversationId.value
        // Events for other conversations are dropped, and so are all events when none is open,
        // since null never equals the id.
        if (conversationId != value) return
        SolmeLog.d("ChatViewModel", "messageUpdated: reloading messages for $value")
        viewModel._messages.value = viewModel.loadMessagesForUi(value)
        // 有待显示的 token 数时，延迟 500ms 后在主线程更新
        viewModel._pendingInputTokens?.let { pending ->
            viewModel.appScope.launch(Dispatchers.Main) {
                delay(500L)
                viewModel.contextTokens = pending
                viewModel._lastActualInputTokens.value = pending
                viewModel._pendingInputTokens = null
            }
        }
    }
}
