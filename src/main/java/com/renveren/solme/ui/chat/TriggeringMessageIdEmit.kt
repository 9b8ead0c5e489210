/*
 * Relays the id of the message that triggered one conversation's tool calls.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallHistoryStore

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

suspend fun triggeringMessageIdEmit(collector: FlowCollector<String?>, value: String?) {
    // A null conversation id sends a single null and then completes.
    val flow = if (value == null) flowOf(null) else ToolCallHistoryStore.observe(value).map { it.triggeringMessageId }
    collector.emitAll(flow)
}
