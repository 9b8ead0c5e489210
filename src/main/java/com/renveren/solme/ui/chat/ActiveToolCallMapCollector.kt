/*
 * Maps each tool state to its activeToolCall and forwards it downstream in order, one emission per
 * upstream value.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo
import kotlinx.coroutines.flow.FlowCollector

class ActiveToolCallMapCollector(
    private val downstream: FlowCollector<ToolCallInfo?>,
) : FlowCollector<ToolCallHistoryStore.ConversationToolState> {
    override suspend fun emit(value: ToolCallHistoryStore.ConversationToolState) {
        // Null passes through, so downstream also sees the active call clearing.
        downstream.emit(value.activeToolCall)
    }
}
