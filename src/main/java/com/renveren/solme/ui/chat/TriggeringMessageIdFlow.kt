/*
 * Narrows a stream of conversation tool states to the id of the message that triggered them, which
 * may be null.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallHistoryStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Convert ConversationToolState Flow to triggeringMessageId Flow
 */
internal class TriggeringMessageIdFlow(
    private val upstream: Flow<ToolCallHistoryStore.ConversationToolState>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Equal consecutive ids are emitted each time, since nothing here filters duplicates.
        upstream.collect { collector.emit(it.triggeringMessageId) }
    }
}
