/*
 * Updates token state after a reply and publishes cache hit percentages, for the last request and
 * for the whole conversation, each truncated to an integer.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.memory.dao.ConversationCacheSummary

fun ChatViewModel.applyTokenRingAfterReply(
    lastInput: Int?,
    summary: ConversationCacheSummary,
    lastCached: Int?
) {
    // A null input leaves the context token count unchanged, but the last actual input is still
    // cleared below.
    if (lastInput != null) setContextTokens(lastInput)
    _lastActualInputTokens.value = lastInput
    // For example, 1500 cached of 2000 input gives 75; null or zero input gives null, which avoids
    // dividing by zero.
    _lastCacheHitRate.value = lastInput?.takeIf { it > 0 }?.let { input ->
        ((lastCached ?: 0).toDouble() / input * 100.0).toInt()
    }
    _cacheHitRate.value = if (summary.inputTokens > 0) {
        (summary.cachedTokens.toDouble() / summary.inputTokens * 100.0).toInt()
    } else null
}
