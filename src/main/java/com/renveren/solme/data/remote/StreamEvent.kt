/*
 * Sealed set of events a stream can yield: text and thinking fragments, tool call start and end,
 * and a final Done.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.agent.ToolCallInfo

sealed interface StreamEvent {
    data class Text(val content: String) : StreamEvent
    data class ToolCallStart(val toolCall: UnifiedToolCall) : StreamEvent
    data class ToolCallEnd(val toolCall: ToolCallInfo) : StreamEvent
    /**
     * Token counts default to null when not supplied, and contentFiltered defaults to false.
     */
    data class Done(
        val totalTokens: Int? = null,
        val inputTokens: Int? = null,
        val outputTokens: Int? = null,
        val thinkingTokens: Int? = null,
        val cachedTokens: Int? = null,
        val lastInputTokens: Int? = null,
        val lastCachedTokens: Int? = null,
        val contentFiltered: Boolean = false
    ) : StreamEvent
    data class Thinking(val content: String) : StreamEvent
}
