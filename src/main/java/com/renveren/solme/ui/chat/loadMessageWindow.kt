/*
 * Loads the messages around a target sequence number, or an empty list when no store exists for
 * the conversation.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.memory.entity.MessageEntity

suspend fun ChatViewModel.loadMessageWindow(conversationId: String, targetSeq: Long): List<MessageEntity> {
    val store = ensureStore(conversationId) ?: return emptyList()
    // 60 messages on each side of the target
    val from = (targetSeq - 60L).coerceAtLeast(0L)
    val to = targetSeq + 60L
    return store.getRange(conversationId, from, to).orEmpty()
}
