/*
 * Keeps one SQLite index per workspace that makes conversation messages searchable by keyword and
 * by embedding vector. The companion cache gives out one instance per database path, and each
 * instance creates its tables when it is built. syncIndex reads a session's messages from a
 * ConversationStore, groups them into user-led turns and packs the turns into chunks. It writes
 * every chunk to the keyword table, also writes a vector row when embeddings come back, and then
 * records the last seq it covered. search reads the keyword table through FTS5 bm25 plus a CJK
 * LIKE pass, and vectorSearch scores stored vectors by cosine times time decay. A stored model
 * signature stops syncing after the embedding model changes, until rebuildIndex clears the index
 * under the shared mutex and re-syncs the known sessions.
 */
package com.renveren.solme.data.local.memory.search

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.entity.MessageEntity
import com.renveren.solme.data.model.EmbeddingConfig
import com.renveren.solme.data.remote.EmbeddingRequest
import com.renveren.solme.data.remote.NetworkModule
import com.renveren.solme.data.remote.buildEmbeddingsUrl
import com.renveren.solme.data.remote.sanitizeModelName
import com.renveren.solme.util.SolmeLog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Conversation Memory 混合搜索索引管理器。
 * 维护 FTS5 关键词索引 + 向量索引（BLOB 存储）+ sync 状态。
 * 每个工作空间有独立的 memory_index.db。
 *
 * 未配置 Embedding API 时只使用关键词检索。
 */
class ConversationIndexer private constructor(
    private val context: Context,
    private val workspaceDir: File,
    @Volatile private var conversationId: String
) {
    // 根据 conversationId 解析实际使用的 embedding 配置
    private fun resolveEmbeddingConfig(): EmbeddingConfig? {
        // The lookup runs again on every call with the current conversationId, which get() can
        // overwrite at any time, so two calls on one instance may resolve different configs. A
        // config that isNullOrEmpty counts as no config, which turns vector search off.
        val config = com.renveren.solme.data.local.memory.MemoryConfig.getEmbeddingConfigForConversation(context, conversationId)
        return if (EmbeddingConfig.isNullOrEmpty(config)) null else config
    }

    companion object {
        private const val TAG = "ConversationIndexer"
        private const val DB_NAME = "memory_index.db"
        private const val FTS_TABLE = "conversation_chunks_fts"
        private const val VEC_TABLE = "conversation_vectors"
        private const val META_TABLE = "conversation_index_meta"
        private const val MODEL_META_TABLE = "conversation_vector_model_meta"
        private const val MODEL_META_KEY = "embedding_model"
        private const val SOURCE_CONVERSATION = "conversation"

        // 对话切片参数
        private const val DEFAULT_CHUNK_TURNS = 3
        private const val TIME_GAP_THRESHOLD_MS = 30 * 60 * 1000L // 30 分钟
        /**
         * The limit covers the text collected so far plus one newline separator. A single turn
         * longer than this still forms a chunk on its own, because a flush only happens when a
         * chunk is not empty.
         */
        private const val MAX_CHUNK_CHARS = 2000

        /**
         * WORD_REGEX only yields ASCII word tokens for the FTS query. CJK_REGEX covers only the
         * CJK Unified Ideographs block U+4E00 to U+9FFF, so other CJK ranges are not treated as
         * CJK.
         */
        private val WORD_REGEX = Regex("[A-Za-z0-9_]+")
        private val CJK_REGEX = Regex("[\\u4E00-\\u9FFF]+")

        // 每个工作空间独立实例，缓存复用
        private val cache = ConcurrentHashMap<String, ConversationIndexer>()

        /**
         * Instances are keyed by the absolute path of the database file. Every caller for the same
         * workspace shares one instance, the most recent conversationId wins for all later config
         * lookups, and context is only used when the instance is first created.
         */
        fun get(context: Context, workspaceDir: File, conversationId: String): ConversationIndexer {
            val dbPath = File(workspaceDir, DB_NAME).absolutePath
            cache[dbPath]?.let {
                // 更新为最新的 conversationId
                it.conversationId = conversationId
                return it
            }
            val indexer = ConversationIndexer(context.applicationContext, workspaceDir, conversationId)
            cache[dbPath] = indexer
            return indexer
        }

        fun close(workspaceDir: File) {
            val dbPath = File(workspaceDir, DB_NAME).absolutePath
            // The instance is removed from the cache before it is closed, so the next get() for
            // this workspace builds and opens a new helper.
            cache.remove(dbPath)?.closeInternal()
        }

        /**
         * 关闭全部 workspace 缓存实例。
         */
        fun closeAll() {
            cache.values.forEach { it.closeInternal() }
            cache.clear()
        }
    }

    private val dbFile = File(workspaceDir, DB_NAME)
    private val helper: SupportSQLiteOpenHelper
    /**
     * This Mutex is not reentrant. For that reason rebuildIndex releases it before it calls
     * syncIndex, which takes it again for each session.
     */
    private val syncMutex = Mutex()

    /** FTS5 是否可用 */
    private var fts5Available = false

    /**
     * The database is opened eagerly here. mkdirs lets SQLite create the file, and the version-1
     * callback is empty because ensureSchema runs its CREATE ... IF NOT EXISTS statements on every
     * open.
     */
    init {
        workspaceDir.mkdirs()
        val factory = FrameworkSQLiteOpenHelperFactory()
        helper = factory.create(
            SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(dbFile.absolutePath)
                .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                    override fun onCreate(db: SupportSQLiteDatabase) {}
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                })
                .build()
        )
        ensureSchema(helper.writableDatabase)
    }

    // ========== Schema ==========

    private fun ensureSchema(db: SupportSQLiteDatabase) {
        // FTS5 虚拟表（主机可能不支持 FTS5）
        try {
            db.execSQL(
                """
                CREATE VIRTUAL TABLE IF NOT EXISTS $FTS_TABLE USING fts5(
                    content,
                    chunk_id UNINDEXED
                )
                """.trimIndent()
            )
            fts5Available = true
        } catch (e: Exception) {
            // The fallback table has the same two columns, so the INSERT, DELETE and LIKE
            // statements work unchanged on either table kind.
            SolmeLog.w(TAG, "FTS5 not available, fallback to regular table for LIKE search", e)
            fts5Available = false
            try {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS $FTS_TABLE (
                        content TEXT,
                        chunk_id TEXT
                    )
                    """.trimIndent()
                )
            } catch (e2: Exception) {
                SolmeLog.e(TAG, "Failed to create fallback table", e2)
            }
        }

        // 向量索引表（BLOB 存储）
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $VEC_TABLE (
                chunk_id TEXT PRIMARY KEY,
                chunk_text TEXT NOT NULL,
                embedding BLOB NOT NULL,
                created_at INTEGER NOT NULL
            )
            """.trimIndent()
        )

        // 索引元数据表：记录每个 session 已索引到哪条 seq
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $META_TABLE (
                session_id TEXT PRIMARY KEY,
                last_indexed_seq INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )

        // 向量模型元数据表：记录当前向量的基模（用于切换模型后重建校验）
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $MODEL_META_TABLE (
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )
            """.trimIndent()
        )
    }

    // ========== Sync 核心 ==========

    /**
     * 增量同步：获取新消息 → 切片 → FTS5 + 向量索引。
     *
     * @return sync 结果
     */
    suspend fun syncIndex(
        sessionId: String,
        conversationStore: ConversationStore
    ): SyncResult = withContext(Dispatchers.IO) {
        // The whole sync runs under the lock, including the embedding network call, so other syncs
        // and rebuildIndex's clearing step wait until it finishes.
        syncMutex.withLock {
            // 开关关闭时不索引
            if (!com.renveren.solme.data.local.memory.MemoryConfig.isConversationIndexEnabled(context, conversationId)) {
                SolmeLog.d(TAG, "syncIndex: conversation index disabled, skip")
                return@withLock SyncResult(0, 0, 0)
            }
            val db = helper.writableDatabase
            val currentModel = currentModelSignature()
            val storedModel = getStoredModelSignature(db)

            // 模型变更时：停止增量写入，等待显式 rebuild 完成。
            if (storedModel != null && currentModel != null && storedModel != currentModel) {
                SolmeLog.w(TAG, "syncIndex: embedding model changed ($storedModel -> $currentModel), rebuild needed, skipping")
                return@withLock SyncResult(0, 0, 0)
            }

            // 未记录模型签名时，记录当前模型签名。
            if (storedModel == null && currentModel != null) {
                // The first sync after an embedding config appears stamps that config's signature,
                // and later syncs are compared against it.
                setStoredModelSignature(db, currentModel)
            }

            var lastIndexedSeq = getLastIndexedSeq(db, sessionId)
            val messages = conversationStore.getAllMessages(sessionId)
            // Only messages after the stored seq are taken, so an indexed message is not chunked
            // again. With no meta row the start is 0 and every message is taken.
            val newMessages = messages.filter { it.seq > lastIndexedSeq || (lastIndexedSeq == 0L && it.seq == 0L) }

            if (newMessages.isEmpty()) {
                SolmeLog.d(TAG, "syncIndex: no new messages for session=$sessionId")
                return@withLock SyncResult(0, 0, 0)
            }

            // 切片（跳过 scheduler 消息和空消息）
            val chunks = chunkConversations(newMessages, sessionId)
            if (chunks.isEmpty()) {
                SolmeLog.d(TAG, "syncIndex: not enough messages to form a complete chunk, waiting")
                return@withLock SyncResult(0, 0, 0)
            }

            val now = System.currentTimeMillis()
            var totalChunks = 0

            // 批量 embed（如果可用）
            val vectorAvailable = isVectorSearchAvailable()
            // When this is not null, it holds one vector per chunk in chunk order. When it is
            // null, the chunks still go to the keyword table and the meta row still advances, so
            // those chunks get no vectors unless rebuildIndex syncs them again.
            val embeddings = if (vectorAvailable) {
                val texts = chunks.map { it.text }
                embedBatch(texts)
            } else null

            if (vectorAvailable && embeddings == null) {
                SolmeLog.w(TAG, "syncIndex: embedding API call failed, doing keyword-only indexing")
            }

            // All chunk rows and the meta row commit together. If any statement throws,
            // endTransaction runs without success and rolls back, the stored seq stays the same,
            // and the next sync retries the same messages.
            db.beginTransaction()
            try {
                chunks.forEachIndexed { idx, chunk ->
                    // FTS 索引
                    db.execSQL(
                        "DELETE FROM $FTS_TABLE WHERE chunk_id = ?",
                        arrayOf(chunk.chunkId)
                    )
                    db.execSQL(
                        "INSERT INTO $FTS_TABLE (content, chunk_id) VALUES (?, ?)",
                        arrayOf(chunk.text, chunk.chunkId)
                    )

                    // 向量索引（仅在有 embedding 时写入）
                    if (vectorAvailable && embeddings != null && idx < embeddings.size) {
                        val embeddingBytes = floatArrayToByteArray(embeddings[idx])
                        db.execSQL(
                            """INSERT OR REPLACE INTO $VEC_TABLE (chunk_id, chunk_text, embedding, created_at)
                               VALUES (?, ?, ?, ?)""",
                            arrayOf(chunk.chunkId, chunk.text, embeddingBytes, chunk.createdAt)
                        )
                    }
                    totalChunks++
                }

                // 更新 sync 状态（只推进到已完成切片覆盖的消息）
                val lastIndexedSeqAfterSync = chunks.last().endSeq
                db.execSQL(
                    """INSERT OR REPLACE INTO $META_TABLE (session_id, last_indexed_seq, updated_at)
                       VALUES (?, ?, ?)""",
                    arrayOf<Any>(sessionId, lastIndexedSeqAfterSync, now)
                )

                db.setTransactionSuccessful()
                SolmeLog.d(TAG, "syncIndex: session=$sessionId chunks=$totalChunks lastSeq=$lastIndexedSeqAfterSync vector=${vectorAvailable && embeddings != null}")
            } finally {
                db.endTransaction()
            }

            // Only the third value is filled in. rebuildIndex reads it as totalChunks.
            SyncResult(0, 0, totalChunks)
        }
    }

    // ========== 全量重建 ==========

    /**
     * 检查存储的向量是否由当前配置的 embedding 模型生成。
     * @return true 表示需要重建（用户切换了模型，但向量还没清空）
     */
    fun needsRebuild(): Boolean {
        // Returns false when no embedding config resolves or no vectors are stored. Returns true
        // when vectors exist and the stored signature is missing or differs, for example stored
        // "A|m1" against current "A|m2".
        val currentModel = currentModelSignature() ?: return false
        val db = helper.writableDatabase
        if (!hasVectorData(db)) return false
        val stored = getStoredModelSignature(db)
        return stored == null || stored != currentModel
    }

    /**
     * 全量重建对话索引。
     *
     * 清空全部索引并记录当前模型签名，然后对之前已索引的 session 逐个重新同步。
     *
     * @param onProgress (已处理 session 数, 总 session 数)
     * @return 新建的 chunk 数
     */
    suspend fun rebuildIndex(
        conversationStore: ConversationStore,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): Int = withContext(Dispatchers.IO) {
        // 在索引锁内捕获 sessionIds + 清空索引 + 记录新模型签名，避免与 syncIndex 并发
        val sessionIds = syncMutex.withLock {
            // The meta table is the only record of which sessions were indexed, so the ids are
            // read before it is cleared. Stamping the new signature lets the later syncIndex calls
            // pass the model check. With no config, the old signature row is kept.
            val db = helper.writableDatabase
            val ids = getAllIndexedSessionIds(db)
            db.execSQL("DELETE FROM $VEC_TABLE")
            db.execSQL("DELETE FROM $FTS_TABLE")
            db.execSQL("DELETE FROM $META_TABLE")
            currentModelSignature()?.let { setStoredModelSignature(db, it) }
            SolmeLog.d(TAG, "rebuildIndex: cleared conversation index, sessions=${ids.size}, stamped new model")
            ids
        }

        // 开关关闭时跳过重新索引 — 索引已清空，不再重新填充
        if (!com.renveren.solme.data.local.memory.MemoryConfig.isConversationIndexEnabled(context, conversationId)) {
            SolmeLog.d(TAG, "rebuildIndex: conversation index disabled, skip re-indexing")
            return@withContext 0
        }

        // 逐 session 重新索引（走 syncIndex 的 chunk + embed + 写入逻辑）
        var total = 0
        // Each syncIndex call takes the mutex by itself. With 3 sessions, onProgress receives
        // (0,3), (1,3), (2,3) before each sync and (3,3) at the end.
        sessionIds.forEachIndexed { idx, sid ->
            onProgress?.invoke(idx, sessionIds.size)
            val result = syncIndex(sid, conversationStore)
            total += result.totalChunks
        }
        onProgress?.invoke(sessionIds.size, sessionIds.size)
        SolmeLog.d(TAG, "rebuildIndex: rebuilt $total chunks from ${sessionIds.size} sessions")
        total
    }

    /** 获取已建立索引的所有 session ID */
    private fun getAllIndexedSessionIds(db: SupportSQLiteDatabase): List<String> {
        val result = mutableListOf<String>()
        db.query("SELECT session_id FROM $META_TABLE").use { cursor ->
            while (cursor.moveToNext()) {
                result += cursor.getString(0)
            }
        }
        return result
    }

    /** 对外暴露的向量存在性检查 */
    fun hasVectorDataPublic(): Boolean = hasVectorData(helper.writableDatabase)

    // ========== 搜索 ==========

    /**
     * 关键词搜索（FTS5 + CJK LIKE 兜底），返回 topK 个结果。
     */
    suspend fun search(
        query: String,
        maxResults: Int? = null
    ): List<MemorySearchResult> = withContext(Dispatchers.IO) {
        if (query.isBlank()) return@withContext emptyList()

        val finalMaxResults = maxResults
            ?: com.renveren.solme.data.local.memory.MemoryConfig.getMaxResults(context, conversationId)

        val minScore = com.renveren.solme.data.local.memory.MemoryConfig.getMinScore(context, conversationId)
        val db = helper.writableDatabase
        val merged = LinkedHashMap<String, MemorySearchResult>()

        // 候选池取 maxResults 的两倍
        val fetchLimit = (finalMaxResults * 2).coerceAtLeast(finalMaxResults)

        // 1. FTS5 检索
        if (fts5Available) {
            // buildFtsQuery returns null when the query has no ASCII word characters, so a purely
            // CJK query skips FTS and depends on the LIKE pass.
            val ftsQuery = buildFtsQuery(query)
            if (ftsQuery != null) {
                try {
                    // SQLite's FTS5 bm25() gives lower, more negative values to better matches, so
                    // ascending ORDER BY puts the best hits first.
                    db.query(
                        """
                        SELECT content, chunk_id, bm25($FTS_TABLE) AS rank
                        FROM $FTS_TABLE
                        WHERE $FTS_TABLE MATCH ?
                        ORDER BY rank
                        LIMIT ?
                        """.trimIndent(),
                        arrayOf(ftsQuery, fetchLimit.toString())
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            val content = cursor.getString(0)
                            val chunkId = cursor.getString(1)
                            val score = bm25ToScore(cursor.getFloat(2))
                            mergeResult(merged, chunkId, content, score)
                        }
                    }
                } catch (e: Exception) {
                    SolmeLog.w(TAG, "FTS5 search failed, will rely on LIKE", e)
                }
            }
        }

        // 2. CJK LIKE 兜底
        if (containsCjk(query)) {
            val cjkWords = extractCjkWords(query)
            if (cjkWords.isNotEmpty()) {
                val likeCondition = cjkWords.joinToString(" OR ") {
                    "content LIKE ?"
                }
                val likeArgs = cjkWords.map { "%$it%" }.toMutableList()
                likeArgs.add(fetchLimit.toString())

                try {
                    db.query(
                        "SELECT content, chunk_id FROM $FTS_TABLE WHERE $likeCondition LIMIT ?",
                        likeArgs.toTypedArray()
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            val content = cursor.getString(0)
                            val chunkId = cursor.getString(1)
                            val matchCount = cjkWords.count { content.contains(it) }
                            // The score rises by 0.1 for each extra matched word: 1 match gives
                            // 0.5, 3 matches give 0.7, and 5 or more are capped at 0.9.
                            val score = (0.5f + (matchCount - 1) * 0.1f).coerceIn(0.3f, 0.9f)
                            mergeResult(merged, chunkId, content, score)
                        }
                    }
                } catch (e: Exception) {
                    SolmeLog.w(TAG, "LIKE search failed", e)
                }
            }
        }

        // mergeResult has already kept the best score for each chunk. The minScore filter applies
        // to the merged score, and the stable sort keeps insertion order among equal scores.
        merged.values
            .filter { it.score >= minScore }
            .sortedByDescending { it.score }
            .take(finalMaxResults)
    }

    /**
     * 向量搜索，返回 topK 个结果。
     * 使用 embedding 配置对 query 向量化，在内存中计算余弦相似度。
     */
    suspend fun vectorSearch(
        query: String,
        maxResults: Int? = null
    ): List<MemorySearchResult> = withContext(Dispatchers.IO) {
        if (query.isBlank()) return@withContext emptyList()
        if (!isVectorSearchAvailable()) return@withContext emptyList()

        val finalMaxResults = maxResults
            ?: com.renveren.solme.data.local.memory.MemoryConfig.getMaxResults(context, conversationId)

        val minScore = com.renveren.solme.data.local.memory.MemoryConfig.getMinScore(context, conversationId)
        val halfLifeDays = com.renveren.solme.data.local.memory.MemoryConfig.getTemporalDecayHalfLifeDays(context, conversationId)

        // The query is embedded with the same config as the stored chunks. A failed call gives an
        // empty result instead of a keyword fallback.
        val queryEmbedding = embedBatch(listOf(query))?.firstOrNull()
            ?: return@withContext emptyList()

        val db = helper.writableDatabase
        val results = mutableListOf<MemorySearchResult>()

        // Every vector row is loaded and scored in memory, so the cost grows linearly with the
        // number of stored chunks.
        db.query(
            "SELECT chunk_id, chunk_text, embedding, created_at FROM $VEC_TABLE"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val chunkId = cursor.getString(0)
                val chunkText = cursor.getString(1)
                val embeddingBytes = cursor.getBlob(2)
                val createdAt = cursor.getLong(3)

                val embedding = byteArrayToFloatArray(embeddingBytes)
                val rawCosine = cosineSimilarity(queryEmbedding, embedding)
                // cosineSimilarity returns 0 for vectors of different lengths, such as vectors
                // from another model, so those rows drop out here along with NaN and negative
                // scores.
                if (rawCosine.isNaN() || rawCosine <= 0f) continue

                // 时间衰减 — 越新的对话 temporalScore 越接近 1.0
                val temporalScore = computeTimeDecay(createdAt, halfLifeDays)
                // Example: a cosine of 0.8 on a chunk exactly one half-life old scores 0.8 × 0.5 =
                // 0.4 before the minScore check.
                val score = rawCosine * temporalScore

                if (score >= minScore) {
                    results += MemorySearchResult(
                        filePath = chunkId,
                        chunkText = chunkText,
                        score = score,
                        source = SOURCE_CONVERSATION
                    )
                }
            }
        }

        results.sortedByDescending { it.score }.take(finalMaxResults)
    }

    private fun closeInternal() {
        try { helper.close() } catch (e: Exception) { SolmeLog.w(TAG, "Error closing db", e) }
    }

    /**
     * Unlike the companion close, this leaves the instance in the cache.
     */
    fun close() {
        closeInternal()
    }

    fun isVectorSearchAvailable(): Boolean {
        return resolveEmbeddingConfig() != null
    }

    // ========== 切片逻辑 ==========

    private fun chunkConversations(
        messages: List<MessageEntity>,
        conversationId: String
    ): List<ConversationChunk> {
        // syncIndex passes its sessionId as the conversationId parameter, which shadows the field,
        // so chunk ids are built from the session id.
        val validMessages = messages.filter {
            it.messageType != "scheduler" && it.content.isNotBlank()
        }
        if (validMessages.isEmpty()) return emptyList()

        val turns = groupIntoTurns(validMessages)
        if (turns.isEmpty()) return emptyList()

        val chunks = mutableListOf<ConversationChunk>()
        var chunkMessages = mutableListOf<MessageEntity>()
        var chunkText = StringBuilder()
        var lastTurnTime = 0L
        var turnCount = 0

        for (turn in turns) {
            val text = buildChunkText(turn)
            val turnTime = turn.first().createdAt
            val turnEndTime = turn.last().createdAt

            // A flush needs a non-empty chunk and one of three triggers. Three turns already
            // collected is one. A gap of over 30 minutes from the previous turn's last message to
            // this turn's first message is another, such as 10:00 to 10:31. The third is a size
            // overflow: 1500 collected chars + 1 + 600 new chars = 2101 > 2000.
            val shouldFlush = if (chunkMessages.isEmpty()) {
                false
            } else {
                turnCount >= DEFAULT_CHUNK_TURNS ||
                        turnTime - lastTurnTime > TIME_GAP_THRESHOLD_MS ||
                        chunkText.length + 1 + text.length > MAX_CHUNK_CHARS
            }

            if (shouldFlush && chunkMessages.isNotEmpty()) {
                chunks += createChunk(chunkMessages, conversationId, chunkText.toString())
                chunkMessages = mutableListOf()
                chunkText = StringBuilder()
                turnCount = 0
            }

            if (chunkText.isNotEmpty()) chunkText.append("\n")
            chunkText.append(text)
            chunkMessages += turn
            turnCount++
            lastTurnTime = turnEndTime
        }

        if (chunkMessages.isNotEmpty()) {
            // 只为完整的切片生成索引，未满 DEFAULT_CHUNK_TURNS 轮的丢弃等待后续消息凑满
            if (turnCount >= DEFAULT_CHUNK_TURNS) {
                chunks += createChunk(chunkMessages, conversationId, chunkText.toString())
            }
            // 不完整的最后一个切片不索引 — 下次 sync 会包含新消息
        }

        return chunks
    }

    /**
     * 将消息按完整对话轮次分组：
     * 每组以一条 user 消息开始，后面跟随所有非 user 消息直到下一条 user 消息。
     * 这样连续多条 assistant/system 消息不会被拆散到不同 chunk。
     */
    private fun groupIntoTurns(messages: List<MessageEntity>): List<List<MessageEntity>> {
        // A leading non-user message starts its own turn. Roles [assistant, user, assistant,
        // assistant, user] group as [[assistant], [user, assistant, assistant], [user]].
        if (messages.isEmpty()) return emptyList()
        val turns = mutableListOf<MutableList<MessageEntity>>()
        for (msg in messages) {
            if (msg.role == "user" || turns.isEmpty()) {
                turns.add(mutableListOf(msg))
            } else {
                turns.last().add(msg)
            }
        }
        return turns
    }

    /**
     * Known roles get fixed labels, and any other role string is used as it is in front of the
     * content.
     */
    private fun buildChunkText(messages: List<MessageEntity>): String {
        return messages.joinToString("\n") { msg ->
            val role = when (msg.role) {
                "user" -> "用户"
                "assistant" -> "AI"
                "system" -> "系统"
                else -> msg.role
            }
            "$role: ${msg.content}"
        }
    }

    /**
     * The id has the form "<session>#<startSeq>-<endSeq>", for example "s1#4-9". createdAt is the
     * last message's time, which vectorSearch later uses for time decay.
     */
    private fun createChunk(
        messages: List<MessageEntity>,
        conversationId: String,
        text: String
    ): ConversationChunk {
        val startSeq = messages.first().seq
        val endSeq = messages.last().seq
        val chunkId = "$conversationId#$startSeq-$endSeq"
        return ConversationChunk(
            chunkId = chunkId,
            text = text,
            startSeq = startSeq,
            endSeq = endSeq,
            createdAt = messages.last().createdAt
        )
    }

    // ========== Embedding ==========

    private suspend fun embedBatch(texts: List<String>): List<FloatArray>? {
        // Empty input returns an empty list instead of null, so a caller can tell "nothing to
        // embed" apart from a failure.
        if (texts.isEmpty()) return emptyList()
        val config = resolveEmbeddingConfig() ?: return null
        // The request uses the sanitized model name, but currentModelSignature uses the raw
        // modelName.
        val normalizedModel = sanitizeModelName(config.modelName)

        val embUrl = buildEmbeddingsUrl(config.baseUrl)
        try {
            val response = NetworkModule.embeddingApi.createEmbedding(
                embUrl, "Bearer ${config.apiKey}",
                EmbeddingRequest(normalizedModel, texts)
            )

            // 记录 embedding API usage
            response.usage?.let { usage ->
                try {
                    // A failure while recording usage is only logged and does not fail the
                    // embedding call.
                    val store = ConversationStore.forWorkspace(context, workspaceDir)
                    store.recordEmbeddingUsage(
                        conversationId = conversationId,
                        model = normalizedModel,
                        configId = config.id,
                        usage = usage
                    )
                } catch (e: Exception) {
                    SolmeLog.w(TAG, "record embedding usage failed: ${e.message}")
                }
            }

            // 按 index 排序确保顺序
            val sorted = response.data?.sortedBy { it.index } ?: return null
            val result = sorted.mapNotNull { it.embedding?.toFloatArray() }

            // embedding 数量必须与请求数量一致
            if (result.size != texts.size) {
                SolmeLog.w(TAG, "Embedding count mismatch: got ${result.size}, expected ${texts.size}")
                return null
            }

            return result
        } catch (e: Exception) {
            // Any exception becomes null. syncIndex then indexes keyword-only, and vectorSearch
            // returns an empty list.
            SolmeLog.w(TAG, "Embedding API call failed: $embUrl", e)
            return null
        }
    }

    /**
     * Each float takes 4 little-endian bytes, so a 768-dimension vector is stored as 3072 bytes.
     * asFloatBuffer shares the backing array, so put writes straight into the returned bytes.
     */
    private fun floatArrayToByteArray(floats: FloatArray): ByteArray {
        val buffer = ByteBuffer.allocate(floats.size * java.lang.Float.BYTES)
            .order(ByteOrder.LITTLE_ENDIAN)
        buffer.asFloatBuffer().put(floats)
        return buffer.array()
    }

    /**
     * This must use the same byte order as floatArrayToByteArray. Trailing bytes that do not fill
     * a whole float are ignored by the integer division.
     */
    private fun byteArrayToFloatArray(bytes: ByteArray): FloatArray {
        val floats = FloatArray(bytes.size / java.lang.Float.BYTES)
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        buffer.asFloatBuffer().get(floats)
        return floats
    }

    /**
     * Sums are kept in double to limit rounding over long vectors. The result is 0 for mismatched
     * or empty arrays, or when either vector has zero length.
     */
    private fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0.0
        var normA = 0.0
        var normB = 0.0
        for (i in a.indices) {
            dot += a[i].toDouble() * b[i].toDouble()
            normA += a[i].toDouble() * a[i].toDouble()
            normB += b[i].toDouble() * b[i].toDouble()
        }
        val denom = sqrt(normA) * sqrt(normB)
        return if (denom == 0.0) 0f else (dot / denom).toFloat()
    }

    /**
     * 计算时间衰减分数。
     * createdAt 距现在越久，分数越低（指数衰减）。
     * @return 0.0~1.0 的衰减系数
     */
    private fun computeTimeDecay(createdAt: Long, halfLifeDays: Int): Float {
        // A timestamp in the future gives 1. The half-life is clamped to at least 1 day. With a
        // 30-day half-life, a 60-day-old chunk gets exp(-ln2 × 2) = 0.25.
        val ageMs = System.currentTimeMillis() - createdAt
        if (ageMs <= 0) return 1.0f
        val lambda = ln(2.0) / halfLifeDays.coerceAtLeast(1)
        val ageDays = ageMs / (1000f * 60 * 60 * 24)
        return exp(-lambda * ageDays).toFloat()
    }

    // ========== FTS5 Query ==========

    private fun buildFtsQuery(rawQuery: String): String? {
        // Each token becomes a quoted FTS5 string, joined with OR, so punctuation in the query
        // never reaches FTS5 as operator syntax. "foo bar-baz" becomes "foo" OR "bar" OR "baz".
        val tokens = WORD_REGEX.findAll(rawQuery).map { it.value }.toList()
        if (tokens.isEmpty()) return null
        val quoted = tokens.map { "\"${it.replace("\"", "")}\"" }
        return quoted.joinToString(" OR ")
    }

    /**
     * The rank is clamped to [-20, 0] and mapped to 1/(1+e^rank). Rank 0 or any positive rank
     * gives 0.5, rank -2 gives about 0.88, and -20 gives nearly 1.0.
     */
    private fun bm25ToScore(rank: Float): Float {
        val normalized = rank.coerceIn(-20f, 0f)
        return (1.0 / (1.0 + exp(normalized))).toFloat()
    }

    // ========== CJK Support ==========

    private fun containsCjk(text: String): Boolean {
        return CJK_REGEX.containsMatchIn(text)
    }

    /**
     * Each run of two or more ideographs is kept whole as a single LIKE term. Only when no such
     * run exists does it fall back to single characters, so "a猫b" gives ["猫"].
     */
    private fun extractCjkWords(text: String): List<String> {
        val words = CJK_REGEX.findAll(text)
            .map { it.value }
            .filter { it.length >= 2 }
            .toList()
        if (words.isNotEmpty()) return words
        val chars = text.filter { it.toString().matches(CJK_REGEX) }
        if (chars.isNotEmpty()) return chars.map { it.toString() }.toList()
        return emptyList()
    }

    // ========== Helpers ==========

    private fun getLastIndexedSeq(db: SupportSQLiteDatabase, sessionId: String): Long {
        // Returns 0 when the session has no meta row, which is the same start value syncIndex uses
        // for a session never indexed.
        db.query(
            "SELECT last_indexed_seq FROM $META_TABLE WHERE session_id = ?",
            arrayOf(sessionId)
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    private fun hasVectorData(db: SupportSQLiteDatabase): Boolean {
        db.query("SELECT EXISTS(SELECT 1 FROM $VEC_TABLE LIMIT 1)").use { cursor ->
            return cursor.moveToFirst() && cursor.getInt(0) == 1
        }
    }

    // 当前模型签名（base_url | modelName）。未配置向量时返回 null。
    private fun currentModelSignature(): String? {
        // The apiKey is not part of the signature, so changing only the key does not trigger a
        // rebuild.
        val config = resolveEmbeddingConfig() ?: return null
        return config.baseUrl + "|" + config.modelName
    }

    private fun getStoredModelSignature(db: SupportSQLiteDatabase): String? {
        db.query(
            "SELECT value FROM $MODEL_META_TABLE WHERE key = ?",
            arrayOf(MODEL_META_KEY)
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    /**
     * There is only one key, so this row is always overwritten in place.
     */
    private fun setStoredModelSignature(db: SupportSQLiteDatabase, signature: String) {
        db.execSQL(
            "INSERT OR REPLACE INTO $MODEL_META_TABLE (key, value) VALUES (?, ?)",
            arrayOf(MODEL_META_KEY, signature)
        )
    }

    private fun mergeResult(
        target: LinkedHashMap<String, MemorySearchResult>,
        chunkId: String,
        text: String,
        score: Float
    ) {
        // The key joins chunk id and text. An FTS hit and a LIKE hit for the same chunk merge into
        // one entry, and the higher score is kept.
        val key = "$chunkId\n$text"
        val existing = target[key]
        if (existing == null || score > existing.score) {
            target[key] = MemorySearchResult(
                filePath = chunkId,
                chunkText = text,
                score = score,
                source = SOURCE_CONVERSATION
            )
        }
    }

}
