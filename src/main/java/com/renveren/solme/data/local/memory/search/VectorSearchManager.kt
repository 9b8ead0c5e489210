/*
 * Keeps a per-workspace SQLite index of embedding vectors for markdown memory files and answers
 * similarity queries against it. syncIndex collects the files, skips those whose stored mtime and
 * size still match, splits changed files into line-based chunks, embeds them through embedBatch
 * and replaces their rows in one transaction per file; rows for files no longer collected are then
 * deleted. A model signature (base URL plus model name) stored in a meta table makes a change of
 * embedding config block incremental sync until rebuildIndex clears everything and restamps it.
 * search embeds the query, scans every stored vector and ranks by cosine similarity scaled by a
 * date-based decay. Instances come from the companion cache keyed by database path, and syncMutex
 * serializes index writes within one instance.
 */
package com.renveren.solme.data.local.memory.search

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.model.EmbeddingConfig
import com.renveren.solme.data.remote.EmbeddingRequest
import com.renveren.solme.data.remote.NetworkModule
import com.renveren.solme.data.remote.buildEmbeddingsUrl
import com.renveren.solme.data.remote.sanitizeModelName
import com.renveren.solme.util.SolmeLog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Vector search manager — calls the embedding API to vectorize memory files.
 * One instance is cached per workspace database; the active conversation id is updated on reuse.
 */
class VectorSearchManager private constructor(
    private val context: Context,
    private val workspaceDir: File,
    @Volatile private var conversationId: String
) {
    /**
     * The database sits inside the workspace directory, so each workspace has its own index; its
     * absolute path is also the cache key used by get and close.
     */
    private val dbFile = File(workspaceDir, DB_NAME)
    /**
     * Held for all of syncIndex and for the clearing step of rebuildIndex so two index writers on
     * this instance never interleave; search does not take it.
     */
    private val syncMutex = Mutex()

    companion object {
        private const val TAG = "VectorSearchManager"
        private const val DB_NAME = "memory_index.db"
        private const val VEC_TABLE = "memory_vectors"
        private const val VEC_META_TABLE = "memory_vector_files_meta"
        private const val MODEL_META_TABLE = "memory_vector_model_meta"
        private const val MODEL_META_KEY = "embedding_model"
        // Turns token limits into character limits in chunkText, e.g. 200 tokens become 800
        // characters.
        private const val CHARS_PER_TOKEN = 4

        // Matches sources ending in YYYY-MM-DD.md; the three groups (year, month, day) feed
        // computeTemporalDecay, and the end anchor means only the file name can carry the date.
        private val DATED_FILE_REGEX = Regex("(\\d{4})-(\\d{2})-(\\d{2})\\.md$")

        private val cache = ConcurrentHashMap<String, VectorSearchManager>()

        // Synchronized on the cache so two callers for the same workspace cannot both construct an
        // instance; reuse overwrites conversationId, so every holder of the shared instance then
        // reads config for the latest caller's conversation.
        fun get(context: Context, workspaceDir: File, conversationId: String): VectorSearchManager {
            val dbPath = File(workspaceDir, DB_NAME).absolutePath
            return synchronized(cache) {
                cache[dbPath]?.also { it.conversationId = conversationId }
                    ?: VectorSearchManager(context.applicationContext, workspaceDir, conversationId)
                        .also { cache[dbPath] = it }
            }
        }

        // Evicts before closing, so the next get for this workspace constructs and opens a fresh
        // instance.
        fun close(workspaceDir: File) {
            val dbPath = File(workspaceDir, DB_NAME).absolutePath
            cache.remove(dbPath)?.closeInternal()
        }

        // Closes every cached instance, then empties the cache.
        fun closeAll() {
            cache.values.forEach { it.closeInternal() }
            cache.clear()
        }
    }

    /**
     * Version 1 with empty callbacks: the schema is created in init through CREATE IF NOT EXISTS
     * rather than in onCreate, so reopening an existing file is harmless.
     */
    private val helper: SupportSQLiteOpenHelper = FrameworkSQLiteOpenHelperFactory().create(
        SupportSQLiteOpenHelper.Configuration.builder(context)
            .name(dbFile.absolutePath)
            .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                override fun onCreate(db: SupportSQLiteDatabase) {}
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            })
            .build()
    )

    /**
     * mkdirs must run before the database opens because the file lives inside workspaceDir; asking
     * for writableDatabase here means construction creates the file and does disk I/O.
     */
    init {
        workspaceDir.mkdirs()
        createSchema(helper.writableDatabase)
    }

    private fun createSchema(db: SupportSQLiteDatabase) {
        // chunk_id has the form path#index from makeChunkId; embedding holds little-endian floats
        // written by floatArrayToByteArray.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $VEC_TABLE (
                chunk_id TEXT PRIMARY KEY,
                file_path TEXT NOT NULL,
                chunk_text TEXT NOT NULL,
                embedding BLOB NOT NULL,
                created_at INTEGER NOT NULL
            )
        """.trimIndent())

        // Records each file's mtime and size at its last successful sync; syncIndex compares them
        // to decide whether to re-embed.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $VEC_META_TABLE (
                file_path TEXT PRIMARY KEY,
                mtime INTEGER NOT NULL,
                size INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
        """.trimIndent())

        // Key-value store; only MODEL_META_KEY is written, holding the signature from
        // currentModelSignature.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $MODEL_META_TABLE (
                key TEXT PRIMARY KEY,
                value TEXT NOT NULL
            )
        """.trimIndent())

        // Speeds up the per-file DELETE that syncIndex runs before re-inserting a file's chunks.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_vec_file_path ON $VEC_TABLE(file_path)")
    }

    /**
     * Only checks that a non-empty embedding config resolves for the current conversation; no
     * network call is made.
     */
    fun isVectorSearchAvailable(): Boolean =
        resolveEmbeddingConfig() != null

    private fun resolveEmbeddingConfig(): EmbeddingConfig? =
        MemoryConfig.getEmbeddingConfigForConversation(context, conversationId)
            .takeIf { !EmbeddingConfig.isNullOrEmpty(it) }

    /**
     * Returns counts of re-embedded files, removed files and inserted chunks; all three are zero
     * when no config resolves or the model signature changed.
     */
    suspend fun syncIndex(onProgress: ((Int, Int) -> Unit)? = null): SyncResult = withContext(Dispatchers.IO) {
        syncMutex.withLock {
        // The labelled return leaves both lambdas, and withLock still releases the mutex on the
        // way out.
        if (!isVectorSearchAvailable()) {
            SolmeLog.d(TAG, "syncIndex: embedding API not configured, skip vectorization")
            return@withContext SyncResult(0, 0, 0)
        }

        val db = helper.writableDatabase
        val currentSig = currentModelSignature()
        val storedSig = getStoredModelSignature(db)

        // Sync is blocked only when both signatures are known and differ; with nothing stored it
        // proceeds and stamps the signature at the end.
        if (storedSig != null && currentSig != null && storedSig != currentSig) {
            SolmeLog.w(TAG, "syncIndex: embedding model changed ($storedSig -> $currentSig), rebuild needed, skipping incremental sync")
            return@withContext SyncResult(0, 0, 0)
        }

        val files = collectMemoryFiles()
        val now = System.currentTimeMillis()
        // Chunk limits are read from config on every call, so a changed limit only affects files
        // that are re-embedded later.
        val maxTokens = MemoryConfig.getChunkMaxTokens(context, conversationId)
        val overlapTokens = MemoryConfig.getChunkOverlapTokens(context, conversationId)

        var syncedFiles = 0
        var removedFiles = 0
        var totalChunks = 0
        val supportedPaths = mutableSetOf<String>()

        // Progress is reported with the zero-based index before each file, skipped ones included,
        // and a final (size, size) after the loop.
        files.forEachIndexed { index, file ->
            onProgress?.invoke(index, files.size)
            val filePath = file.absolutePath
            val mtime = file.lastModified()
            val size = file.length()
            // Recorded before the skip check so unchanged or failed files are not removed by the
            // cleanup loop below.
            supportedPaths.add(filePath)

            val meta = getVecFileMeta(db, filePath)
            // Both mtime and size must match to skip; a change in either re-embeds the whole file.
            if (meta != null && meta.first == mtime && meta.second == size) return@forEachIndexed

            // A read failure yields empty content, hence no chunks; embedBatch returns an empty
            // list, so the file's old rows are deleted and it is counted as synced with zero
            // chunks.
            val content = try { file.readText() } catch (e: Exception) {
                SolmeLog.w(TAG, "Failed to read ${file.name}", e); ""
            }
            val chunks = chunkText(content, maxTokens, overlapTokens)

            // On failure the old rows and meta stay untouched, and since meta still differs the
            // file is retried on the next sync.
            val embeddings = embedBatch(chunks)
            if (embeddings == null) {
                SolmeLog.w(TAG, "Embedding failed for ${file.name}, skip vectorization")
                return@forEachIndexed
            }
            if (embeddings.size != chunks.size) {
                SolmeLog.w(TAG, "Embedding count mismatch for ${file.name}: ${embeddings.size}/${chunks.size}")
                return@forEachIndexed
            }

            // Delete, inserts and meta write commit together; if any statement throws,
            // endTransaction without success rolls back and the exception leaves syncIndex.
            db.beginTransaction()
            try {
                // Old chunks go first because a shorter file would otherwise keep stale rows with
                // higher chunk indexes.
                db.execSQL("DELETE FROM $VEC_TABLE WHERE file_path = ?", arrayOf(filePath))
                chunks.forEachIndexed { i, chunk ->
                    db.execSQL(
                        "INSERT OR REPLACE INTO $VEC_TABLE (chunk_id, file_path, chunk_text, embedding, created_at) VALUES (?, ?, ?, ?, ?)",
                        arrayOf(makeChunkId(filePath, i), filePath, chunk, floatArrayToByteArray(embeddings[i]), now)
                    )
                }
                // Meta is written only after all chunks, so a rolled-back file keeps its old meta
                // and is retried.
                db.execSQL(
                    "INSERT OR REPLACE INTO $VEC_META_TABLE (file_path, mtime, size, updated_at) VALUES (?, ?, ?, ?)",
                    arrayOf(filePath, mtime, size, now)
                )
                db.setTransactionSuccessful()
                syncedFiles++; totalChunks += chunks.size
            } finally { db.endTransaction() }
        }

        // Paths were read into a list first, so deleting rows inside the loop does not disturb the
        // iteration.
        for (indexedPath in getAllVecMetaPaths(db)) {
            if (indexedPath !in supportedPaths) {
                db.beginTransaction()
                try {
                    db.execSQL("DELETE FROM $VEC_TABLE WHERE file_path = ?", arrayOf(indexedPath))
                    db.execSQL("DELETE FROM $VEC_META_TABLE WHERE file_path = ?", arrayOf(indexedPath))
                    db.setTransactionSuccessful()
                } finally { db.endTransaction() }
                removedFiles++
            }
        }

        // Stamps only when nothing was stored; after rebuildIndex the signature is already
        // present.
        if (storedSig == null && currentSig != null) setStoredModelSignature(db, currentSig)

        onProgress?.invoke(files.size, files.size)
        SolmeLog.d(TAG, "syncIndex: synced=$syncedFiles removed=$removedFiles chunks=$totalChunks")
        SyncResult(syncedFiles, removedFiles, totalChunks)
        }
    }

    /**
     * False when no config resolves or the index is empty; true when vectors exist with no stored
     * signature or with a different one.
     */
    fun needsRebuild(): Boolean {
        val currentSig = currentModelSignature() ?: return false
        val db = helper.writableDatabase
        if (!hasVectorData(db)) return false
        val storedSig = getStoredModelSignature(db) ?: return true
        return storedSig != currentSig
    }

    /**
     * Returns the number of chunks inserted by the follow-up sync.
     */
    suspend fun rebuildIndex(onProgress: ((Int, Int) -> Unit)? = null): Int = withContext(Dispatchers.IO) {
        if (!isVectorSearchAvailable()) {
            SolmeLog.d(TAG, "rebuildIndex: embedding API not configured, skip")
            return@withContext 0
        }
        // The lock covers only the clearing; it is released before syncIndex because a coroutine
        // Mutex is not reentrant and syncIndex acquires it itself.
        syncMutex.withLock {
            val db = helper.writableDatabase
            db.execSQL("DELETE FROM $VEC_TABLE")
            db.execSQL("DELETE FROM $VEC_META_TABLE")

            // Stamping before the sync lets syncIndex's signature check pass instead of returning
            // zeros.
            val signature = currentModelSignature()
            if (signature != null) {
                setStoredModelSignature(db, signature)
            }

            SolmeLog.d(TAG, "rebuildIndex: cleared all vector data, stamped new model signature")
        }

        val result = syncIndex(onProgress)
        SolmeLog.d(TAG, "rebuildIndex: rebuilt ${result.totalChunks} chunks from ${result.syncedFiles} files")
        result.totalChunks
    }

    suspend fun search(query: String, maxResults: Int? = null): List<MemorySearchResult> =
        withContext(Dispatchers.IO) {
            if (query.isBlank()) return@withContext emptyList()

            // The parameter is shadowed; null falls back to the conversation's configured limit.
            val maxResults = maxResults ?: MemoryConfig.getMaxResults(context, conversationId)
            val minScore = MemoryConfig.getMinScore(context, conversationId)
            val halfLifeDays = MemoryConfig.getTemporalDecayHalfLifeDays(context, conversationId)

            // Any embedding failure yields an empty result instead of an exception.
            val queryEmbedding = embedBatch(listOf(query))
            if (queryEmbedding == null || queryEmbedding.isEmpty()) return@withContext emptyList()
            val queryVector = queryEmbedding[0]

            val db = helper.writableDatabase
            val results = mutableListOf<MemorySearchResult>()

            // Every stored row is read and decoded, so cost grows with chunk count times vector
            // length.
            db.query("SELECT chunk_text, file_path, embedding FROM $VEC_TABLE").use { cursor ->
                while (cursor.moveToNext()) {
                    val chunkText = cursor.getString(0)
                    val filePath = cursor.getString(1)
                    val sim = cosineSimilarity(queryVector, byteArrayToFloatArray(cursor.getBlob(2)))
                    // NaN and non-positive similarities are dropped before decay, so minScore only
                    // ever sees positive scores.
                    if (sim.isNaN() || sim <= 0) continue
                    // Example: similarity 0.8 with decay 0.5 gives 0.4, which is then compared
                    // with minScore.
                    val finalScore = sim * computeTemporalDecay(filePath, halfLifeDays)
                    if (finalScore >= minScore) {
                        results.add(MemorySearchResult(filePath, chunkText, finalScore, toSource(filePath)))
                    }
                }
            }

            // Sorting happens before truncation, so the top maxResults by decayed score are kept.
            results.sortedByDescending { it.score }.take(maxResults)
        }

    /**
     * The API key is not part of the signature, so changing only the key does not require a
     * rebuild.
     */
    private fun currentModelSignature(): String? {
        val config = resolveEmbeddingConfig() ?: return null
        return "${config.baseUrl}|${config.modelName}"
    }

    private fun getStoredModelSignature(db: SupportSQLiteDatabase): String? =
        db.query("SELECT value FROM $MODEL_META_TABLE WHERE key = ?", arrayOf(MODEL_META_KEY))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    private fun setStoredModelSignature(db: SupportSQLiteDatabase, signature: String) {
        db.execSQL("INSERT OR REPLACE INTO $MODEL_META_TABLE (key, value) VALUES (?, ?)", arrayOf(MODEL_META_KEY, signature))
    }

    /**
     * Calls the embedding API with the conversation's embedding config.
     * Records token usage to the conversation store when available.
     */
    private suspend fun embedBatch(texts: List<String>): List<FloatArray>? {
        // Returning without a network call lets syncIndex clear files that produce no chunks.
        if (texts.isEmpty()) return emptyList()

        val config = resolveEmbeddingConfig() ?: return null
        // The sanitized name is used both in the request and in the usage record.
        val modelName = sanitizeModelName(config.modelName)
        val url = buildEmbeddingsUrl(config.baseUrl)

        return try {
            val response = NetworkModule.embeddingApi.createEmbedding(
                url,
                "Bearer ${config.apiKey}",
                EmbeddingRequest(modelName, texts)
            )
            // Usage-recording errors are caught and logged so they never fail the embedding
            // itself.
            response.usage?.let { usage ->
                try {
                    ConversationStore.forWorkspace(context, workspaceDir)
                        .recordEmbeddingUsage(conversationId, modelName, config.id, usage)
                } catch (e: Exception) {
                    SolmeLog.w(TAG, "record embedding usage failed: ${e.message}")
                }
            }
            val items = response.data ?: return null

            // Sorting by index realigns vectors with input order; mapNotNull drops missing
            // embeddings, which the count check then catches.
            val embeddings = items.sortedBy { it.index }.mapNotNull { it.embedding?.toFloatArray() }
            if (embeddings.size != texts.size) {
                SolmeLog.w(TAG, "Embedding count mismatch: got ${embeddings.size}, expected ${texts.size}")
                return null
            }
            embeddings
        } catch (e: Exception) {
            // Network and parsing errors become null, which callers treat as skip or empty.
            SolmeLog.w(TAG, "Embedding API call failed: $url", e)
            null
        }
    }

    /**
     * Four bytes per float in little-endian order, e.g. 3 floats become a 12-byte blob.
     */
    private fun floatArrayToByteArray(floats: FloatArray): ByteArray =
        ByteBuffer.allocate(floats.size * Float.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .also { it.asFloatBuffer().put(floats) }.array()

    /**
     * Integer division ignores trailing bytes that do not form a whole float.
     */
    private fun byteArrayToFloatArray(bytes: ByteArray): FloatArray =
        FloatArray(bytes.size / Float.SIZE_BYTES).also {
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it)
        }

    /**
     * Mismatched or empty vectors score 0, which search then drops; sums accumulate in Double
     * before the final conversion.
     */
    private fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0.0; var normA = 0.0; var normB = 0.0
        for (i in a.indices) {
            val va = a[i].toDouble(); val vb = b[i].toDouble()
            dot += va * vb; normA += va * va; normB += vb * vb
        }
        // A zero vector makes the denominator zero, giving a score of 0 rather than NaN.
        val denom = kotlin.math.sqrt(normA) * kotlin.math.sqrt(normB)
        return if (denom == 0.0) 0f else (dot / denom).toFloat()
    }

    // ==================== Temporal Decay ====================

    private fun computeTemporalDecay(filePath: String, halfLifeDays: Int): Float {
        // Decay applies only when the workspace-relative path ends in a date; other files keep
        // full weight.
        val source = toSource(filePath)
        val match = DATED_FILE_REGEX.find(source) ?: return 1.0f
        return try {
            val cal = Calendar.getInstance()
            cal.clear()
            // clear resets the time to local midnight, and the month is reduced by one because
            // Calendar months start at zero.
            cal.set(match.groupValues[1].toInt(), match.groupValues[2].toInt() - 1, match.groupValues[3].toInt())
            // Fractional days since that midnight.
            val ageDays = (System.currentTimeMillis() - cal.timeInMillis) / (1000f * 60 * 60 * 24)
            // Future dates get weight 1; otherwise weight halves every halfLifeDays, e.g.
            // half-life 30 gives 0.5 at 30 days and 0.25 at 60; a half-life below 1 is treated as
            // 1.
            if (ageDays <= 0) 1.0f
            else kotlin.math.exp(-(kotlin.math.ln(2.0) / halfLifeDays.coerceAtLeast(1)) * ageDays).toFloat()
        } catch (_: Exception) { 1.0f }
    }

    /**
     * relativeTo throws when the path cannot be made relative to the workspace, in which case only
     * the file name is used; backslashes become slashes so the date regex and reported sources
     * look the same on every platform.
     */
    private fun toSource(filePath: String): String = try {
        File(filePath).relativeTo(workspaceDir).path.replace('\\', '/')
    } catch (_: Exception) { File(filePath).name }

    // ==================== File Collection ====================

    private fun collectMemoryFiles(): List<File> {
        val files = mutableListOf<File>()
        File(workspaceDir, "MEMORY.md").takeIf { it.exists() && it.isFile }?.let { files.add(it) }
        File(workspaceDir, "memory").let { dir ->
            if (dir.exists() && dir.isDirectory) {
                dir.listFiles { f -> f.isFile && f.name.endsWith(".md", ignoreCase = true) }?.let { files.addAll(it) }
                File(dir, "diary").takeIf { it.exists() && it.isDirectory }
                    ?.listFiles { f -> f.isFile && f.name.endsWith(".md", ignoreCase = true) }
                    ?.let { files.addAll(it) }
            }
        }
        File(workspaceDir, "knowledge").takeIf { it.exists() && it.isDirectory }
            ?.listFiles { f -> f.isFile && f.name.endsWith(".md", ignoreCase = true) }
            ?.let { files.addAll(it) }
        return files
    }

    // ==================== Chunking ====================

    private fun makeChunkId(filePath: String, chunkIndex: Int): String = "$filePath#$chunkIndex"

    /**
     * Lines are packed into chunks up to maxChars, with whole-line overlap from the previous
     * chunk; e.g. maxChars 8, overlap 4, lines abcd, efgh, ij give "abcd\nefgh" then "efgh\nij".
     */
    private fun chunkText(content: String, maxTokens: Int, overlapTokens: Int): List<String> {
        if (content.isBlank()) return emptyList()
        // The floor of 1 keeps the hard-split loop below advancing even when maxTokens is zero or
        // negative.
        val maxChars = (maxTokens * CHARS_PER_TOKEN).coerceAtLeast(1)
        val overlapChars = (overlapTokens * CHARS_PER_TOKEN).coerceAtLeast(0)
        val lines = content.split('\n')
        val chunks = mutableListOf<String>()
        var currentLines = mutableListOf<String>()
        var currentChars = 0
        for (line in lines) {
            val lineChars = line.length
            // An oversized line flushes the pending chunk and is cut into maxChars slices with no
            // overlap.
            if (lineChars > maxChars) {
                if (currentLines.isNotEmpty()) {
                    chunks.add(currentLines.joinToString("\n"))
                    currentLines = mutableListOf(); currentChars = 0
                }
                var offset = 0
                while (offset < line.length) {
                    val end = minOf(offset + maxChars, line.length)
                    chunks.add(line.substring(offset, end)); offset = end
                }
                continue
            }
            // Counts exclude the joining newlines, so a chunk can exceed maxChars by one character
            // per line break.
            if (currentChars + lineChars > maxChars && currentLines.isNotEmpty()) {
                chunks.add(currentLines.joinToString("\n"))
                // The new chunk starts with the overlap plus the current line, which together can
                // exceed maxChars until the next check flushes it.
                val overlapLines = getOverlapLines(currentLines, overlapChars)
                currentLines = overlapLines.toMutableList(); currentLines.add(line)
                currentChars = currentLines.sumOf { it.length }
                continue
            }
            currentLines.add(line); currentChars += lineChars
        }
        if (currentLines.isNotEmpty()) chunks.add(currentLines.joinToString("\n"))
        return chunks
    }

    /**
     * Takes whole lines from the end while the running total stays within targetChars; a last line
     * longer than the target yields no overlap.
     */
    private fun getOverlapLines(lines: List<String>, targetChars: Int): List<String> {
        if (targetChars <= 0) return emptyList()
        val overlap = mutableListOf<String>()
        var chars = 0
        for (i in lines.indices.reversed()) {
            val line = lines[i]; chars += line.length
            if (chars > targetChars) break
            overlap.add(0, line)
        }
        return overlap
    }

    // ==================== File Metadata ====================

    private fun getVecFileMeta(db: SupportSQLiteDatabase, filePath: String): Pair<Long, Long>? =
        db.query("SELECT mtime, size FROM $VEC_META_TABLE WHERE file_path = ?", arrayOf(filePath))
            .use { if (it.moveToFirst()) Pair(it.getLong(0), it.getLong(1)) else null }

    /**
     * Materialized into a list so the cleanup loop can delete rows while iterating.
     */
    private fun getAllVecMetaPaths(db: SupportSQLiteDatabase): List<String> =
        db.query("SELECT file_path FROM $VEC_META_TABLE").use { c ->
            val r = mutableListOf<String>(); while (c.moveToNext()) r.add(c.getString(0)); r
        }

    // ==================== Public API ====================

    fun hasVectorDataPublic(): Boolean {
        // Same existence check as hasVectorData, but on a handle fetched from the helper.
        return helper.writableDatabase.query("SELECT EXISTS(SELECT 1 FROM $VEC_TABLE LIMIT 1)")
            .use { it.moveToFirst() && it.getInt(0) == 1 }
    }

    private fun hasVectorData(db: SupportSQLiteDatabase): Boolean =
        db.query("SELECT EXISTS(SELECT 1 FROM $VEC_TABLE LIMIT 1)").use { c -> c.moveToFirst() && c.getInt(0) == 1 }

    /**
     * Close errors are logged and swallowed so closeAll continues with the remaining instances.
     */
    private fun closeInternal() { try { helper.close() } catch (e: Exception) { SolmeLog.w(TAG, "Error closing db", e) } }
    /**
     * Closes the helper but leaves the instance in the companion cache; the companion
     * close(workspaceDir) also evicts it.
     */
    fun close() { closeInternal() }
}
