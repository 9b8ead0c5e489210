package com.renveren.solme.data.remote

/**
 * Token counts default to null, meaning not reported rather than zero.
 */
data class ChatResult(
    val content: String,
    val thinking: String? = null,
    val stopReason: String? = null,
    val totalTokens: Int? = null,
    /** Input (prompt) tokens. */
    val inputTokens: Int? = null,
    /** Output (completion) tokens. */
    val outputTokens: Int? = null,
    /** Thinking / reasoning tokens. */
    val thinkingTokens: Int? = null,
    /** Input tokens served from prompt cache. */
    val cachedTokens: Int? = null
)
