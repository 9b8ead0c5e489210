/*
 * Holds one completed model round: reply text, optional thinking and tool calls, stop reason, and
 * optional token counts.
 */
package com.renveren.solme.data.remote

data class RoundResult(
    val content: String,
    val thinking: String?,
    val toolCalls: List<UnifiedToolCall>?,
    val stopReason: String?,
    val totalTokens: Int?,
    val inputTokens: Int?,
    val outputTokens: Int?,
    val thinkingTokens: Int?,
    val cachedTokens: Int? = null
)
