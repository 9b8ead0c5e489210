package com.renveren.solme.data.remote

import com.renveren.solme.data.model.ApiConfig

/**
 * Shared context-window budget helpers.
 */
object ContextLimit {

    /**
     * Compute available input token budget for trimming.
     * Priority: contextWindow - maxTokens > 0 → use remaining space;
     * otherwise → unlimited (return 0, meaning no trimming).
     */
    fun computeInputLimit(apiConfig: ApiConfig): Int {
        // E.g. window 8192 and maxTokens 1024 give 7168; maxTokens at or above the window gives 0.
        if (apiConfig.contextWindow <= 0) return 0
        val remaining = apiConfig.contextWindow - apiConfig.maxTokens
        return if (remaining > 0) remaining else 0
    }

    /**
     * Compute effective max output tokens: min(maxContextTokens, inputLimit) when both are positive,
     * otherwise whichever one is positive.
     * Returns 0 if neither value is positive (meaning no constraint).
     */
    fun effectiveMaxTokens(maxContextTokens: Int, inputLimit: Int): Int {
        return when {
            // E.g. (4000, 7168) gives 4000; a non-positive side is ignored.
            maxContextTokens > 0 && inputLimit > 0 -> minOf(maxContextTokens, inputLimit)
            maxContextTokens > 0 -> maxContextTokens
            inputLimit > 0 -> inputLimit
            else -> 0
        }
    }

    /** Rough token estimate: ~4 chars per token. */
    fun estimateTokens(text: String): Int {
        if (text.isBlank()) return 0
        // Integer division with a floor of 1: "abc" counts 1, 40 chars count 10.
        return (text.length / 4).coerceAtLeast(1)
    }

    fun estimateMessagesTokens(messages: List<UnifiedMessage>): Int =
        messages.sumOf { msg ->
            var tokens = estimateTokens(msg.content)
            // Each tool call adds a flat 8 on top of its argument estimate.
            msg.toolCalls?.forEach { tc ->
                tokens += estimateTokens(tc.arguments) + 8
            }
            tokens
        }
}
