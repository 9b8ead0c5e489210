/*
 * Turns a flow of per-conversation tool state into a flow of just its active tool call, which may
 * be null.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveToolCallFlow(
    private val source: Flow<ToolCallHistoryStore.ConversationToolState>,
) : Flow<ToolCallInfo?> {
    override suspend fun collect(collector: FlowCollector<ToolCallInfo?>) {
        // Each collect call collects source once through its own mapper.
        source.collect(ActiveToolCallMapCollector(collector))
    }
}
