/*
 * Returns the UI to idle when the received set of conversation ids lacks the open conversation
 * while loading still shows, clearing the streaming flags and partial text.
 */
package com.renveren.solme.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * 流式自动恢复观察器
 *
 * 当前会话不在收到的会话集合中，但 UI 仍处于 loading 状态时，
 * 自动恢复 idle 状态。
 */
class StreamingResetCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        val convId = viewModel._currentConversationId.value ?: return
        // An empty id is treated like no open conversation; if the id is in the set, nothing
        // changes.
        if (convId.isEmpty() || value.contains(convId)) return
        // 该会话不在集合中但仍处于 loading 状态 → 自动恢复
        if (viewModel._isLoading.value) {
            viewModel._isLoading.value = false
            viewModel._isStreaming.value = false
            viewModel._streamingThinking.value = ""
            viewModel._streamingContent.value = ""
        }
    }
}
