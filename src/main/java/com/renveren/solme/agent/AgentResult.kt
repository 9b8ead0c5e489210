/*
 * Holds one agent reply's text, its optional thinking text, and token counts; every count is
 * nullable, and the six after tokenCount default to null.
 */
package com.renveren.solme.agent

data class AgentResult(
    val content: String,
    val thinking: String?,
    val tokenCount: Int?,
    val inputTokens: Int? = null,
    val outputTokens: Int? = null,
    val thinkingTokens: Int? = null,
    val cachedTokens: Int? = null,
    val lastInputTokens: Int? = null,
    val lastCachedTokens: Int? = null,
)
