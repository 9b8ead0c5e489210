/*
 * Relays the active tool call of one conversation's tool-call history to a collector for as long
 * as the store emits.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallHistoryStore

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

suspend fun activeToolCallEmit(collector: FlowCollector<ToolCallInfo?>, value: String?) {
    // A null conversation id sends a single null and then completes.
    val flow = if (value == null) flowOf(null) else ToolCallHistoryStore.observe(value).map { it.activeToolCall }
    collector.emitAll(flow)
}
