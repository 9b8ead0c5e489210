package com.renveren.solme.data.remote

/**
 * 统一消息
 */
data class UnifiedMessage(
    val role: String,
    val content: String,
    val thinking: String? = null,
    val toolCalls: List<UnifiedToolCall>? = null,
    val toolCallId: String? = null,
    val images: List<String>? = null,
)
