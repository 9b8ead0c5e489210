/*
 * Sends a sticker as a user message: it stores the message with a sticker marker as its text,
 * links tool-call history to that message, reloads messages, and updates timing and mood. It then
 * either starts the LLM call or, when paused, only flags that a message is waiting.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.tools.stickerMarker
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.MessageRole

suspend fun ChatViewModel.sendStickerFlow(name: String, stickerId: String, conversationId: String) {
    val contentDesc = stickerMarker(name)
    // Read once, so both branches and the final call decision agree even if the pause state
    // changes in between.
    val isPaused = _llmPaused.value

    // Only an active send shows loading and clears the streaming buffers; the paused branch clears
    // just the error.
    if (!isPaused) {
        _isLoading.value = true
        DataChangeNotifier.markConversationActive(conversationId)
        _error.value = null
        _streamingThinking.value = ""
        _streamingContent.value = ""
        val userMessage = saveMessageToStore(
            conversationId,
            MessageRole.USER,
            contentDesc,
            stickerId = stickerId,
        )
        ToolCallHistoryStore.setTriggeringMessageId(conversationId, userMessage.id)
        reloadMessagesDirectly(conversationId)
    } else {
        _error.value = null
        val userMessage = saveMessageToStore(
            conversationId,
            MessageRole.USER,
            contentDesc,
            stickerId = stickerId,
        )
        ToolCallHistoryStore.setTriggeringMessageId(conversationId, userMessage.id)
        reloadMessagesDirectly(conversationId)
    }
    // The time is taken after the save and reload, and the same value feeds both the last-message
    // time and the mood update.
    val userMessageTime = System.currentTimeMillis()
    DataStore.updateLastUserMessageTime(context, conversationId, userMessageTime)
    DataStore.updateMoodOnUserMessage(context, conversationId, userMessageTime, contentDesc)

    // While the LLM is paused the sticker is only stored; the call happens after resuming.
    if (!isPaused) {
        executeLlmCall(conversationId)
    } else {
        messagesSentWhilePaused = true
    }
}
