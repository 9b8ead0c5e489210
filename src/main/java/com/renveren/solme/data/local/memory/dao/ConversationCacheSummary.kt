package com.renveren.solme.data.local.memory.dao

/**
 * A conversation's token usage summed over all its records: prompt tokens sent and the part of
 * them served from the prompt cache.
 */
data class ConversationCacheSummary(
    val inputTokens: Int,
    val cachedTokens: Int,
)
