/*
 * Asks the store for messages older than oldestLoadedSeq, passing 120 as the batch size, or
 * returns an empty list when no store exists.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.memory.entity.MessageEntity

suspend fun ChatViewModel.loadOlderMessagesBatch(conversationId: String): List<MessageEntity> {
    val store = ensureStore(conversationId) ?: return emptyList()
    return store.getOlderMessages(conversationId, oldestLoadedSeq, 120)
}
