package com.renveren.solme.ui.chat

import com.renveren.solme.data.model.Message

// Remembered by the message bubble content to avoid reallocation
// on every recomposition.
internal class RecallMessageAction(
    private val viewModel: ChatViewModel,
    private val message: Message,
) : () -> Unit {
    /**
     * Only the message ID is passed to the recall.
     */
    override fun invoke() { viewModel.recallUserMessage(message.id) }
}
