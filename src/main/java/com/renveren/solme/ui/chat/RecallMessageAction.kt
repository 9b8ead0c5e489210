package com.renveren.solme.ui.chat

import com.renveren.solme.data.model.Message

/**
 * Wraps recall as a () -> Unit callback bound to one message. It is remembered by the message
 * bubble content to avoid reallocation on every recomposition; only the message ID is passed to
 * the recall.
 */
class RecallMessageAction(
    private val viewModel: ChatViewModel,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        viewModel.recallUserMessage(message.id)
    }
}
