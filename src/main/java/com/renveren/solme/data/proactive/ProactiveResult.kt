/*
 * Holds one generated proactive message, its reasoning, the prompt used, token counts and a
 * declined flag.
 */
package com.renveren.solme.data.proactive

data class ProactiveResult(
    val content: String,
    val thinking: String? = null,
    val osPrompt: String? = null,
    val tokenCount: Int? = null,
    val inputTokens: Int? = null,
    val outputTokens: Int? = null,
    val thinkingTokens: Int? = null,
    val declined: Boolean = false,
)
