/*
 * Quotes a message when invoked, routing it to the view model in agent-enabled conversations and
 * to a pending-quote state otherwise.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.model.Message

// Remembered by the message bubble content to avoid reallocation
// on every recomposition.
class QuoteMessageAction(
    private val conversationId: String?,
    private val viewModel: ChatViewModel,
    private val message: Message,
    private val context: Context,
    private val pendingQuoteMessage: MutableState<Message?>
) : () -> Unit {
    override fun invoke() {
        // A null conversation id skips the config lookup and counts as not agent, so the message
        // goes to pendingQuoteMessage.
        val isAgent = conversationId?.let { MemoryConfig.isAgentEnabled(context, it) } ?: false
        if (isAgent) {
            viewModel.setQuotedMessage(message)
        } else {
            pendingQuoteMessage.value = message
        }
    }
}
