package com.renveren.solme.data.remote

/**
 * 流式输出的数据块
 */
data class StreamChunk(
    val thinkingContent: String? = null,
    val textContent: String? = null,
    val toolCalls: List<UnifiedToolCall>? = null,
    val isDone: Boolean = false,
    val totalTokens: Int? = null,
    val inputTokens: Int? = null,
    val outputTokens: Int? = null,
    val thinkingTokens: Int? = null,
    val cachedTokens: Int? = null,
    val contentFiltered: Boolean = false
)
