/*
 * Relays one conversation's tool-call history list to a collector for as long as the store emits.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

suspend fun toolCallHistoryEmit(collector: FlowCollector<List<ToolCallInfo>>, value: String?) {
    // A null conversation id sends one empty list and then completes.
    val flow = if (value == null) flowOf(emptyList()) else ToolCallHistoryStore.observe(value).map { it.history }
    collector.emitAll(flow)
}
