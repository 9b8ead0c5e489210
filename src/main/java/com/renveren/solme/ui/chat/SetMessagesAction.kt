/*
 * Holds a message list and, when invoked, replaces the view model's messages with it in one
 * assignment.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.model.Message

/**
 * 设置消息列表
 */
class SetMessagesAction(
    private val viewModel: ChatViewModel,
    private val messages: List<Message>,
) {
    operator fun invoke() {
        viewModel._messages.value = messages
    }
}
