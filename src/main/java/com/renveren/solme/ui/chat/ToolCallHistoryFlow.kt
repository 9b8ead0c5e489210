/*
 * Narrows a stream of conversation tool states to their history lists, emitting one list for each
 * upstream state.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Convert ConversationToolState Flow to List<ToolCallInfo> Flow
 */
internal class ToolCallHistoryFlow(
    private val upstream: Flow<ToolCallHistoryStore.ConversationToolState>
) : Flow<List<ToolCallInfo>> {
    override suspend fun collect(collector: FlowCollector<List<ToolCallInfo>>) {
        // Each collect call collects upstream anew and keeps no state of its own between
        // collectors.
        upstream.collect { collector.emit(it.history) }
    }
}
