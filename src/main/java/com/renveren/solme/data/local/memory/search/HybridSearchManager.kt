package com.renveren.solme.data.local.memory.search

import android.content.Context
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.util.SolmeLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Hybrid search manager — combines keyword search with vector embedding search.
 *
 * Score merging: hybridScore = vectorWeight * vectorScore + keywordWeight * keywordScore
 *
 * Falls back to the keyword results when there are no vector results.
 */
class HybridSearchManager private constructor(
    private val context: Context,
    private val workspaceDir: File,
    private val conversationId: String
) {
    /**
     * Each instance serves a single conversation. The shared sub-managers are fetched on every use,
     * which points them at this conversation.
     */
    private val keywordManager get() = MemorySearchManager.get(context, workspaceDir, conversationId)
    private val vectorManager get() = VectorSearchManager.get(context, workspaceDir, conversationId)
    private val conversationIndexer get() = ConversationIndexer.get(context, workspaceDir, conversationId)

    /**
     * Sync the underlying keyword and vector indices.
     *
     * @return Pair(keywordResult, vectorResult) — vector result is empty if disabled/unavailable
     */
    suspend fun syncIndex(): Pair<SyncResult, SyncResult> = withContext(Dispatchers.IO) {
        val keywordResult = keywordManager.syncIndex()
        // Vector sync needs both the config flag and availability. Otherwise zero counts are
        // reported.
        val vectorResult = if (MemoryConfig.isVectorSearchEnabled(context, conversationId)
            && vectorManager.isVectorSearchAvailable()) {
            vectorManager.syncIndex()
        } else SyncResult(0, 0, 0)
        Pair(keywordResult, vectorResult)
    }

    /**
     * Hybrid search combining keyword + vector similarity.
     *
     * Falls back to the keyword results (memory + conversation) when there
     * are no vector results.
     */
    suspend fun hybridSearch(query: String, maxResults: Int? = null): List<MemorySearchResult> = withContext(Dispatchers.IO) {
        if (query.isBlank()) return@withContext emptyList()

        val limit = maxResults ?: MemoryConfig.getMaxResults(context, conversationId)
        val minScore = MemoryConfig.getMinScore(context, conversationId)

        // Fetch more candidates than needed for merging
        val fetchLimit = (limit * 2).coerceAtLeast(limit)

        val ftsEnabled = MemoryConfig.isFtsEnabled(context, conversationId)
        val vectorEnabled = MemoryConfig.isVectorSearchEnabled(context, conversationId) && vectorManager.isVectorSearchAvailable()
        val conversationEnabled = MemoryConfig.isConversationIndexEnabled(context, conversationId)

        if (!ftsEnabled && !vectorEnabled && !conversationEnabled) {
            SolmeLog.w(TAG, "hybridSearch: all search disabled, returning empty")
            return@withContext emptyList()
        }

        // Run searches in parallel for all enabled sources
        val searchResults = coroutineScope {
            val ftsDeferred = ftsEnabled.takeIf { it }?.let {
                async { keywordManager.search(query, fetchLimit) }
            }

            val vecDeferred = vectorEnabled.takeIf { it }?.let {
                async { vectorManager.search(query, fetchLimit) }
            }

            val convKwDeferred = conversationEnabled.takeIf { it }?.let {
                async { conversationIndexer.search(query, fetchLimit) }
            }

            // Conversation vector hits are appended to the conversation pool, so they are merged
            // as keyword scores and weighted by keywordWeight, not vectorWeight.
            val convVecDeferred = (conversationEnabled && vectorEnabled).takeIf { it }?.let {
                async { conversationIndexer.vectorSearch(query, fetchLimit) }
            }

            // Awaits start only after every async is launched, so the sources run concurrently. A
            // failure in one cancels the others.
            Triple(
                ftsDeferred?.await() ?: emptyList(),
                vecDeferred?.await() ?: emptyList(),
                (convKwDeferred?.await() ?: emptyList()) + (convVecDeferred?.await() ?: emptyList())
            )
        }

        val keywordResults = searchResults.first
        val vectorResults = searchResults.second
        val conversationResults = searchResults.third

        // Combine memory keyword + conversation results as the "keyword" pool
        val allKeywordResults = keywordResults + conversationResults

        // If no vector results, return keyword results directly
        if (vectorResults.isEmpty()) {
            // Without vector results, raw scores are compared to minScore with no weighting.
            return@withContext allKeywordResults
                .filter { it.score >= minScore }
                .sortedByDescending { it.score }
                .take(limit)
        }

        val vectorWeight = MemoryConfig.getVectorWeight(context, conversationId)
        val keywordWeight = MemoryConfig.getKeywordWeight(context, conversationId)

        // Merge by file path + chunk text as composite key
        val merged = mutableMapOf<String, MergedEntry>()

        for (r in allKeywordResults) {
            // The newline keeps path and text apart in the composite key.
            val key = "${r.filePath}\n${r.chunkText}"
            // A later duplicate key overwrites an earlier one, so a conversation hit replaces a
            // memory hit for the same path and text.
            merged[key] = MergedEntry(r, 0f, r.score)
        }

        for (r in vectorResults) {
            val key = "${r.filePath}\n${r.chunkText}"
            val existing = merged[key]
            // The higher raw score decides which result object is kept. Its score is replaced by
            // the hybrid score below.
            if (existing != null) {
                // Update vector score, keep the higher-scoring result object
                merged[key] = if (r.score > existing.result.score) {
                    existing.copy(result = r, vectorScore = r.score)
                } else {
                    existing.copy(vectorScore = r.score)
                }
            } else {
                // Vector-only entries get keywordScore 0, so only vectorWeight contributes.
                merged[key] = MergedEntry(r, r.score, 0f)
            }
        }

        // Compute hybrid scores and filter by threshold
        val results = merged.values.map { entry ->
            val hybridScore = entry.vectorScore * vectorWeight + entry.keywordScore * keywordWeight
            entry.result.copy(score = hybridScore)
        }
            .filter { it.score >= minScore }
            .sortedByDescending { it.score }
            .take(limit)

        SolmeLog.d(TAG, "hybridSearch: query='$query' kw=${keywordResults.size} vec=${vectorResults.size} conv=${conversationResults.size} returned=${results.size}")
        results
    }

    /**
     * Whether vector search is currently available.
     */
    fun isVectorSearchEnabled(): Boolean = vectorManager.isVectorSearchAvailable()

    fun keywordManager(): MemorySearchManager = keywordManager

    fun vectorManager(): VectorSearchManager = vectorManager

    private data class MergedEntry(
        val result: MemorySearchResult,
        val vectorScore: Float,
        val keywordScore: Float
    )

    companion object {
        private const val TAG = "HybridSearchManager"
        private const val DB_NAME = "memory_index.db"

        private val cache = ConcurrentHashMap<String, HybridSearchManager>()

        fun get(context: Context, workspaceDir: File, conversationId: String): HybridSearchManager {
            val key = File(workspaceDir, DB_NAME).absolutePath + "\n" + conversationId
            // One instance per workspace database path and conversation.
            // applicationContext keeps the cached instance from holding a shorter-lived context.
            return cache.getOrPut(key) {
                HybridSearchManager(context.applicationContext, workspaceDir, conversationId)
            }
        }

        fun close(workspaceDir: File) {
            val prefix = File(workspaceDir, DB_NAME).absolutePath + "\n"
            // This only drops the cache entries. The next get builds a new instance.
            cache.keys.removeAll { it.startsWith(prefix) }
        }

        fun closeAll() {
            cache.clear()
        }
    }
}
