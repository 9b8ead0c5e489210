package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.model.Message

// Remembered by the message bubble content to avoid reallocation
// on every recomposition.
internal class QuoteMessageAction(
    private val conversationId: String?,
    private val viewModel: ChatViewModel,
    private val message: Message,
    private val context: Context,
    private val pendingQuoteMessage: MutableState<Message?>,
) : () -> Unit {
    override fun invoke() {
        // A null conversation ID counts as agent disabled.
        val agentEnabled = conversationId?.let {
            MemoryConfig.isAgentEnabled(context, it)
        } ?: false
        // When the agent is enabled, the quote goes to the view model. Otherwise it is held in
        // pendingQuoteMessage.
        if (agentEnabled) {
            viewModel.setQuotedMessage(message)
        } else {
            pendingQuoteMessage.value = message
        }
    }
}
