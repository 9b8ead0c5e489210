/*
 * One message in a conversation, with optional token counts, thinking text and duration, images
 * and sticker id; timestamp defaults to now and messageType to "normal".
 */
package com.renveren.solme.data.model

data class Message(
    val id: String,
    val conversationId: String,
    val role: MessageRole,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val tokenCount: Int? = null,
    val inputTokens: Int? = null,
    val outputTokens: Int? = null,
    val thinkingTokens: Int? = null,
    val thinkingContent: String? = null,
    val thinkingDurationMs: Long? = null,
    val osContent: String? = null,
    val images: List<String>? = null,
    val messageType: String = "normal",
    val stickerId: String? = null
)
