/*
 * Records one token-usage row tagged "embedding" for an embedding call. The insert runs on the IO
 * dispatcher, fills a missing count from the other, and skips calls that report no tokens.
 */
package com.renveren.solme.data.local.memory

import com.renveren.solme.data.local.memory.entity.TokenUsageEntity
import com.renveren.solme.data.remote.EmbeddingUsage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 记录 embedding 调用的 token 消耗。
 *
 * 没有 usage 或 token 数均为 0 时跳过。
 */
suspend fun ConversationStore.recordEmbeddingUsage(
    usage: EmbeddingUsage?,
    conversationId: String,
    model: String,
    configId: String
) {
    usage ?: return
    withContext(Dispatchers.IO) {
        // The prompt count falls back to the total, then to zero; e.g. promptTokens null and
        // totalTokens 120 store 120 for both.
        val promptTokens = usage.promptTokens ?: usage.totalTokens ?: 0
        val totalTokens = usage.totalTokens ?: promptTokens
        if (promptTokens <= 0 && totalTokens <= 0) return@withContext
        tokenUsageDao.insert(
            TokenUsageEntity(
                0L,
                conversationId,
                model,
                configId,
                promptTokens,
                0,
                null,
                totalTokens,
                source = "embedding"
            )
        )
    }
}
