package com.renveren.solme.data.local.memory

import android.content.Context
import com.renveren.solme.data.local.memory.dao.ConversationCacheSummary
import com.renveren.solme.data.local.memory.dao.MessageDao
import com.renveren.solme.data.local.memory.dao.SessionDao
import com.renveren.solme.data.local.memory.dao.TokenUsageDao
import com.renveren.solme.data.local.memory.entity.MessageEntity
import com.renveren.solme.data.local.memory.entity.SessionEntity
import com.renveren.solme.data.local.memory.entity.TokenUsageEntity
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.remote.ChatResult
import com.renveren.solme.data.remote.EmbeddingUsage
import com.renveren.solme.data.remote.sanitizeModelName
import com.renveren.solme.util.SolmeLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * ConversationStore — chat history storage for a workspace.
 *
 * Holds sessions, messages and token usage records.
 *   - A context-load watermark per session determines which messages feed the LLM
 *   - Appends to the same workspace are serialized by a shared lock
 */
class ConversationStore private constructor(
    internal val sessionDao: SessionDao,
    internal val messageDao: MessageDao,
    internal val tokenUsageDao: TokenUsageDao,
    private val lockKey: File
) {

    companion object {
        private const val TAG = "ConversationStore"

        /** Rough token estimation: ~4 chars per token. */
        private const val CHARS_PER_TOKEN = 4

        /**
         * Locks are shared across all ConversationStore instances, keyed by workspace directory.
         * Separate stores for the same workspace therefore serialize their appends.
         */
        private val appendLocks = ConcurrentHashMap<File, Mutex>()

        /**
         * Create a ConversationStore for the given workspace.
         */
        fun forWorkspace(context: Context, workspaceDir: File): ConversationStore {
            val db = SolmeDatabase.get(context, workspaceDir)
            return ConversationStore(
                sessionDao = db.sessionDao(),
                messageDao = db.messageDao(),
                tokenUsageDao = db.tokenUsageDao(),
                lockKey = workspaceDir
            )
        }
    }

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first callers get the same
     * Mutex.
     */
    private fun getAppendLock(): Mutex = appendLocks.computeIfAbsent(lockKey) { Mutex() }

    // ── Session Management ──────────────────────────────────────────────

    /**
     * Create a session if it doesn't exist.
     */
    suspend fun ensureSession(
        sessionId: String,
        title: String = "",
    ) {
        withContext(Dispatchers.IO) {
            val existing = sessionDao.get(sessionId)
            if (existing == null) {
                sessionDao.upsert(
                    SessionEntity(
                        sessionId = sessionId,
                        title = title,
                        createdAt = System.currentTimeMillis(),
                        lastActive = System.currentTimeMillis(),
                        msgCount = 0
                    )
                )
            } else if (title.isNotBlank() && existing.title.isBlank()) {
                // An existing title is only filled when blank and is never overwritten.
                sessionDao.update(existing.copy(title = title))
            }
        }
    }

    /**
     * Get session info. Returns null if session doesn't exist.
     */
    suspend fun getSession(sessionId: String): SessionEntity? = withContext(Dispatchers.IO) {
        sessionDao.get(sessionId)
    }

    /**
     * Clear contextual window by moving the watermark to max_seq + 1.
     * All existing messages remain in the database but are excluded from LLM context.
     * Returns the number of sessions updated (0 when the session doesn't exist).
     */
    suspend fun clearContext(sessionId: String): Int = withContext(Dispatchers.IO) {
        val maxSeq = messageDao.getMaxSeq(sessionId) ?: 0L
        // The watermark is set one past the current last seq, so the next appended message is the
        // first one in context. On an empty session the watermark becomes 1.
        val updated = sessionDao.moveWatermark(sessionId, maxSeq + 1, System.currentTimeMillis())
        SolmeLog.d(TAG, "clearContext: session=$sessionId new watermark=${maxSeq + 1}")
        updated
    }

    /**
     * Get the current contextual window watermark.
     * Messages with seq < watermark are excluded from LLM context.
     */
    suspend fun getWatermark(sessionId: String): Long = withContext(Dispatchers.IO) {
        // A missing session yields 0, which includes every message.
        sessionDao.get(sessionId)?.contextStartSeq ?: 0L
    }

    // ── Message Append ──────────────────────────────────────────────────

    /**
     * Append a new message. Auto-increments seq, adds timestamp.
     * Returns the generated row ID, or -1 if the seq conflict retries are exhausted.
     */
    suspend fun appendMessage(
        sessionId: String,
        role: MessageRole,
        content: String,
        thinkingContent: String? = null,
        osContent: String? = null,
        tokenCount: Int? = null,
        inputTokens: Int? = null,
        outputTokens: Int? = null,
        thinkingTokens: Int? = null,
        thinkingDurationMs: Long? = null,
        images: String? = null,
        messageType: String = "normal",
        stickerId: String? = null
    ): Long = withContext(Dispatchers.IO) {
        // This runs before the lock is taken and passes no title, so it only creates a missing
        // session and never changes an existing title.
        ensureSession(sessionId)
        // The lock spans reading max seq, the insert and the msgCount update. Two appends to the
        // same workspace therefore cannot both compute the same seq or lose a count increment.
        getAppendLock().withLock {
            // Retry with a fresh seq while the insert is ignored because of a seq conflict
            val maxRetries = 5
            var retries = 0
            while (true) {
                val maxSeq = messageDao.getMaxSeq(sessionId) ?: 0L
                // An empty session yields seq 1. A watermark of 0 therefore still includes the
                // first message.
                val seq = maxSeq + 1L
                val entity = MessageEntity(
                    sessionId = sessionId,
                    seq = seq,
                    role = when (role) {
                        // Roles are stored as lowercase strings. The "user" comparisons in
                        // groupIntoTurns, hasTrailingUserMessage and
                        // getFirstUserMessageAfterWatermark depend on this exact spelling.
                        MessageRole.USER -> "user"
                        MessageRole.ASSISTANT -> "assistant"
                        MessageRole.SYSTEM -> "system"
                    },
                    content = content,
                    createdAt = System.currentTimeMillis(),
                    tokenCount = tokenCount,
                    inputTokens = inputTokens,
                    outputTokens = outputTokens,
                    thinkingTokens = thinkingTokens,
                    thinkingContent = thinkingContent,
                    thinkingDurationMs = thinkingDurationMs,
                    osContent = osContent,
                    images = images,
                    messageType = messageType,
                    stickerId = stickerId
                )
                // An ignored insert returns -1 and means another row already holds this seq. The
                // loop then re-reads max seq and tries again. With maxRetries = 5, at most 6
                // inserts are attempted before -1 is returned.
                val rowId = messageDao.insertIgnore(entity)
                if (rowId != -1L) {
                    // Insert succeeded, update session
                    val session = sessionDao.get(sessionId)
                    if (session != null) {
                        // msgCount is incremented from the value just read, inside the append
                        // lock.
                        sessionDao.touch(sessionId, System.currentTimeMillis(), session.msgCount + 1)
                    }
                    if (retries > 0) {
                        SolmeLog.w(TAG, "appendMessage: seq conflict, retried $retries time(s) for session=$sessionId")
                    }
                    return@withLock rowId
                }
                // Conflict — the seq was already taken
                retries++
                if (retries > maxRetries) {
                    SolmeLog.e(TAG, "appendMessage: seq conflict retry exhausted ($retries), giving up for session=$sessionId")
                    return@withLock -1L
                }
            }
            // Not reached: the loop only ends through return@withLock. This gives the lock block
            // a Long result.
            @Suppress("UNREACHABLE_CODE")
            -1L
        }
    }

    // ── Message Retrieval ───────────────────────────────────────────────

    /**
     * Get ALL messages in a session, ordered by seq.
     */
    suspend fun getAllMessages(sessionId: String): List<MessageEntity> = withContext(Dispatchers.IO) {
        messageDao.getAllBySession(sessionId)
    }

    /**
     * Get the most recent N messages.
     * Returned in chronological order.
     */
    suspend fun getRecentMessages(sessionId: String, limit: Int): List<MessageEntity> = withContext(Dispatchers.IO) {
        // The query returns newest first. Reversing gives chronological order for the newest
        // `limit` messages.
        messageDao.getRecentBySessionDesc(sessionId, limit).reversed()
    }

    /**
     * Get a paginated batch of older messages.
     * Returns messages with seq < beforeSeq, ordered chronologically.
     */
    suspend fun getOlderMessages(sessionId: String, beforeSeq: Long, limit: Int): List<MessageEntity> = withContext(Dispatchers.IO) {
        // The newest `limit` messages below beforeSeq are reversed into chronological order.
        messageDao.getBeforeSeqDesc(sessionId, beforeSeq, limit).reversed()
    }

    /**
     * Get messages after the context-load watermark (the "contextual window").
     */
    suspend fun getMessagesAfterWatermark(sessionId: String): List<MessageEntity> = withContext(Dispatchers.IO) {
        val watermark = getWatermark(sessionId)
        // Messages whose seq equals the watermark are included.
        messageDao.getFromSeq(sessionId, watermark)
    }

    /**
     * Get max seq for a session.
     */
    suspend fun getMaxSeq(sessionId: String): Long = withContext(Dispatchers.IO) {
        messageDao.getMaxSeq(sessionId) ?: 0L
    }

    // ── Message Update ──────────────────────────────────────────────────

    /**
     * Update message content.
     */
    suspend fun updateMessageContent(messageId: Long, newContent: String): Unit = withContext(Dispatchers.IO) {
        messageDao.updateContent(messageId, newContent)
    }

    suspend fun updateMessageTokenCount(messageId: Long, tokens: Int): Unit = withContext(Dispatchers.IO) {
        messageDao.updateTokenCount(messageId, tokens)
    }

    suspend fun updateMessageOsContent(messageId: Long, osContent: String): Unit = withContext(Dispatchers.IO) {
        messageDao.updateOsContent(messageId, osContent)
    }

    suspend fun updateMessageImages(messageId: Long, images: String): Unit = withContext(Dispatchers.IO) {
        messageDao.updateImages(messageId, images)
    }

    suspend fun deleteMessage(messageId: Long): Boolean = withContext(Dispatchers.IO) {
        messageDao.deleteById(messageId) > 0
    }

    /**
     * Check if the last message in the session is a user message.
     */
    suspend fun hasTrailingUserMessage(sessionId: String): Boolean = withContext(Dispatchers.IO) {
        // An empty session yields false.
        messageDao.getLastBySession(sessionId)?.role == "user"
    }

    // ── Token Usage Recording ───────────────────────────────────────────

    /** Records one model reply's token usage under [apiConfig] for [source]. */
    suspend fun recordChatUsage(conversationId: String, apiConfig: ApiConfig, result: ChatResult, source: String): Long =
        recordTokenUsage(
            conversationId = conversationId,
            model = sanitizeModelName(apiConfig.modelName),
            inputTokens = result.inputTokens ?: 0,
            outputTokens = result.outputTokens ?: 0,
            thinkingTokens = result.thinkingTokens,
            totalTokens = result.totalTokens ?: ((result.inputTokens ?: 0) + (result.outputTokens ?: 0)),
            cachedTokens = result.cachedTokens ?: 0,
            configId = apiConfig.id,
            source = source
        )

    /**
     * Record token usage.
     */
    suspend fun recordTokenUsage(
        conversationId: String,
        model: String,
        inputTokens: Int,
        outputTokens: Int,
        thinkingTokens: Int? = null,
        totalTokens: Int,
        cachedTokens: Int = 0,
        configId: String = "",
        lastInputTokens: Int? = null,
        lastCachedTokens: Int? = null,
        source: String = "chat"
    ): Long = withContext(Dispatchers.IO) {
        tokenUsageDao.insert(
            TokenUsageEntity(
                conversationId = conversationId,
                model = model,
                configId = configId,
                inputTokens = inputTokens,
                outputTokens = outputTokens,
                thinkingTokens = thinkingTokens,
                totalTokens = totalTokens,
                cachedTokens = cachedTokens,
                lastInputTokens = lastInputTokens,
                lastCachedTokens = lastCachedTokens,
                source = source
            )
        )
    }

    /**
     * Record embedding token usage (source "embedding"; see ConversationStoreRecordEmbeddingUsage.kt).
     */
    suspend fun recordEmbeddingUsage(
        conversationId: String,
        model: String,
        configId: String,
        usage: EmbeddingUsage,
    ): Unit = recordEmbeddingUsage(usage, conversationId, model, configId)

    suspend fun getTokenUsageSince(startTime: Long): List<TokenUsageEntity> = withContext(Dispatchers.IO) {
        tokenUsageDao.getUsageSince(startTime)
    }

    suspend fun getAllTokenUsage(): List<TokenUsageEntity> = withContext(Dispatchers.IO) {
        tokenUsageDao.getAll()
    }

    suspend fun getLastTokenUsage(conversationId: String): TokenUsageEntity? = withContext(Dispatchers.IO) {
        tokenUsageDao.getLastByConversation(conversationId)
    }

    suspend fun getConversationCacheSummary(conversationId: String): ConversationCacheSummary? = withContext(Dispatchers.IO) {
        tokenUsageDao.getConversationCacheSummary(conversationId)
    }

    /**
     * Get the first user-role message after the context-load watermark.
     */
    suspend fun getFirstUserMessageAfterWatermark(sessionId: String): MessageEntity? = withContext(Dispatchers.IO) {
        val watermark = getWatermark(sessionId)
        messageDao.getFromSeq(sessionId, watermark).firstOrNull { it.role == "user" }
    }

    // ── Session Lifecycle ───────────────────────────────────────────────

    /**
     * Delete a session and all its messages.
     */
    suspend fun deleteSession(sessionId: String): Unit = withContext(Dispatchers.IO) {
        // Messages are removed before the session row. If the second step fails, a message-less
        // session remains rather than messages with no session row.
        messageDao.deleteAllBySession(sessionId)
        sessionDao.delete(sessionId)
    }

    /**
     * Clear all messages in a session but keep the session shell, resetting its watermark.
     */
    suspend fun clearMessagesButKeepSession(sessionId: String): Unit = withContext(Dispatchers.IO) {
        // Deleting all messages makes getMaxSeq return null, so the next append restarts at seq 1.
        // Resetting the watermark to 0 keeps those new messages in context.
        messageDao.deleteAllBySession(sessionId)
        sessionDao.moveWatermark(sessionId, 0L, System.currentTimeMillis())
    }

    // ── Statistics ──────────────────────────────────────────────────────

    suspend fun getMessageCount(sessionId: String): Int = withContext(Dispatchers.IO) {
        messageDao.count(sessionId)
    }

    /**
     * Merge messages from other sessions into a canonical session, then delete the others.
     * Returns the number of messages moved.
     */
    suspend fun mergeSessions(
        canonicalSessionId: String,
        otherSessionIds: List<String>,
    ): Int = withContext(Dispatchers.IO) {
        var totalMoved = 0
        for (otherId in otherSessionIds) {
            val messages = messageDao.getAllBySession(otherId)
            var nextSeq = messageDao.getMaxSeq(canonicalSessionId) ?: 0L
            for (msg in messages) {
                // Messages are renumbered after the canonical session's last seq when moved.
                nextSeq++
                messageDao.insertIgnore(msg.copy(id = 0L, sessionId = canonicalSessionId, seq = nextSeq))
            }
            totalMoved += messages.size
            // Clean up the now-empty source session
            messageDao.deleteAllBySession(otherId)
            sessionDao.delete(otherId)
        }
        if (totalMoved > 0) {
            SolmeLog.d(TAG, "mergeSessions: moved $totalMoved messages from ${otherSessionIds.size} sessions → $canonicalSessionId")
        }
        totalMoved
    }

    // ── Context Loading (Token-Aware) ──────────────────────────────────

    /**
     * Load messages for LLM context, respecting token and turn limits.
     *
     * Strategy:
     *   1. Read all messages after watermark
     *   2. Group into complete turns
     *   3. Drop oldest turns until within [maxTurns] and [maxTokens]
     *   4. Advance watermark to first returned message
     *   5. Return both trimmed messages AND newly expired ones
     */
    suspend fun loadContextForLlm(
        sessionId: String,
        maxTurns: Int,
        maxTokens: Int,
    ): ContextLoadResult = withContext(Dispatchers.IO) {
        val watermark = getWatermark(sessionId)
        val messages = messageDao.getFromSeq(sessionId, watermark)

        if (messages.isEmpty()) {
            // An empty window leaves the watermark untouched.
            return@withContext ContextLoadResult(emptyList(), emptyList(), false, watermark)
        }

        // Group into turns
        val turns = groupIntoTurns(messages)
        val expired = mutableListOf<List<MessageEntity>>()

        // Diagnostic: estimate total tokens for visibility
        val estTotalTokens = turns.sumOf { turn -> turn.sumOf { estimateTokens(it.content) } }
        SolmeLog.d(TAG, "loadContextForLlm diag: msgs=${messages.size} turns=${turns.size} " +
            "estTokens=$estTotalTokens | limits: maxTurns=$maxTurns maxTokensLimit=$maxTokens")

        // Drop oldest turns by count
        var remainingTurns = turns
        // maxTurns <= 0 disables the turn limit. For example, 10 turns with maxTurns = 4 drops the
        // oldest 6 turns. At least one turn always remains.
        if (maxTurns > 0 && turns.size > maxTurns) {
            SolmeLog.d(TAG, "loadContextForLlm: TRIM-BY-TURNS: turns=${turns.size} > maxTurns=$maxTurns, dropping ${turns.size - maxTurns} turns")
            expired.addAll(turns.take(turns.size - maxTurns))
            remainingTurns = turns.drop(turns.size - maxTurns)
        }

        // Drop oldest turns by tokens
        if (maxTokens > 0) {
            var totalTokens = remainingTurns.sumOf { turn -> turn.sumOf { estimateTokens(it.content) } }
            if (totalTokens > maxTokens && remainingTurns.size > 1) {
                SolmeLog.d(TAG, "loadContextForLlm: TRIM-BY-TOKENS: estTokens=$totalTokens > maxTokensLimit=$maxTokens, dropping oldest turns")
            }
            // The newest turn is always kept, even if it alone exceeds maxTokens. For example,
            // turns estimated at [500, 300, 200] with maxTokens = 600 start at 1000 tokens.
            // Dropping the first turn leaves 500, which fits, so two turns are kept.
            while (totalTokens > maxTokens && remainingTurns.size > 1) {
                val oldest = remainingTurns.first()
                remainingTurns = remainingTurns.drop(1)
                expired.add(oldest)
                totalTokens -= oldest.sumOf { estimateTokens(it.content) }
            }
        }

        if (expired.isEmpty()) {
            return@withContext ContextLoadResult(remainingTurns.flatten(), emptyList(), false, watermark)
        }

        // Advance watermark to first remaining message
        val kept = remainingTurns.flatten()
        val expiredMsgs = expired.flatten()
        // Both trims keep at least one turn, so kept is non-empty here.
        val firstKeptSeq = kept.firstOrNull()?.seq ?: watermark
        // Expired turns come before kept ones and start at or after the watermark. The watermark
        // therefore only ever moves forward.
        if (firstKeptSeq > watermark) {
            sessionDao.moveWatermark(sessionId, firstKeptSeq, System.currentTimeMillis())
            SolmeLog.d(TAG, "loadContextForLlm: trimmed ${expiredMsgs.size} msgs, " +
                "watermark $watermark → $firstKeptSeq")
        }

        // The result is flagged as trimmed whenever any turn expired. The returned watermark is
        // the seq of the first kept message.
        ContextLoadResult(kept, expiredMsgs, true, firstKeptSeq)
    }

    /** Group messages into turns. A turn = user msg + all following non-user msgs. */
    private fun groupIntoTurns(messages: List<MessageEntity>): List<List<MessageEntity>> {
        if (messages.isEmpty()) return emptyList()
        val turns = mutableListOf<MutableList<MessageEntity>>()
        for (msg in messages) {
            // Messages before the first user message form their own leading turn, so no message is
            // left out of a turn.
            if (msg.role == "user" || turns.isEmpty()) {
                turns.add(mutableListOf(msg))
            } else {
                turns.last().add(msg)
            }
        }
        return turns
    }

    /**
     * Get messages in a specific seq range, ordered by seq.
     */
    suspend fun getRange(sessionId: String, fromSeq: Long, toSeq: Long): List<MessageEntity> = withContext(Dispatchers.IO) {
        messageDao.getRange(sessionId, fromSeq, toSeq)
    }

    /** Get a message's seq number by its ID. */
    suspend fun getMessageSeqById(messageId: Long): Long? = withContext(Dispatchers.IO) {
        messageDao.getById(messageId)?.seq
    }

    /** Get messages BEFORE the watermark — i.e., messages excluded from LLM context. */
    suspend fun getMessagesBeforeWatermark(sessionId: String): List<MessageEntity> = withContext(Dispatchers.IO) {
        val watermark = getWatermark(sessionId)
        // A watermark of 0 excludes nothing, so the query is skipped.
        if (watermark <= 0) return@withContext emptyList()
        messageDao.getBeforeSeq(sessionId, watermark)
    }

    /** Rough token estimation, at least 1. */
    fun estimateTokens(text: String): Int {
        // Integer division rounds down, with a floor of 1. A 5-char text estimates as 1 token and
        // a 10-char text as 2. Empty text still counts as 1, so every message adds to the total.
        return (text.length / CHARS_PER_TOKEN).coerceAtLeast(1)
    }
}
