package com.renveren.solme.ui.chat

import com.renveren.solme.data.model.Message

/**
 * Wraps recall as a () -> Unit callback bound to one message.
 */
class RecallMessageAction(
    private val viewModel: ChatViewModel,
    private val message: Message
) : () -> Unit {
    override fun invoke() {
        viewModel.recallUserMessage(message.id)
    }
}
