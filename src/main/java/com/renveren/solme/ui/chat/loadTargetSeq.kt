/*
 * Resolves a message id string to its sequence number, giving null when no store exists or the id
 * isn't numeric.
 */
package com.renveren.solme.ui.chat

suspend fun ChatViewModel.loadTargetSeq(conversationId: String, targetMessageId: String): Long? {
    val store = ensureStore(conversationId) ?: return null
    val messageId = targetMessageId.toLongOrNull() ?: return null
    return store.getMessageSeqById(messageId)
}
