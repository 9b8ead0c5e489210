/*
 * Keeps a per-workspace full-text index of markdown memory files in a SQLite database inside the
 * workspace, and answers ranked searches over it. The companion caches one instance per database
 * path, and construction builds the schema: an FTS5 virtual table, or a plain table with the same
 * columns if FTS5 creation throws. syncIndex compares each file's mtime and size with stored
 * metadata, re-chunks changed files into line-based pieces, rewrites their rows in one
 * transaction, and then drops the rows of files no longer found. search merges bm25-ranked FTS5
 * hits with LIKE hits, keyed by path plus chunk text, keeping the higher score; it then filters by
 * a minimum score and truncates. conversationId is overwritten on every get and is used only for
 * the MemoryConfig lookups.
 */
package com.renveren.solme.data.local.memory.search

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.util.SolmeLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 记忆检索管理器（FTS5 全文检索版）
 *
 * 使用 SQLite FTS5 进行全文检索。
 *
 * ## 工作流程
 *
 * 1. **syncIndex()**：扫描记忆文件，基于 mtime+size 判断是否需要重新索引
 *    - 读取文件 → 分块 → 写入 FTS5 虚拟表 → 更新元数据
 *
 * 2. **search(query)**：使用 FTS5 的 bm25() 进行相关性排序搜索
 *    - 自动构建分词查询；含 CJK 字符的查询另用 LIKE 搜索补充
 *    - 返回带相关度分数的结果
 *
 * 3. **持久化**：FTS5 索引保存到独立的 SQLite 数据库（memory_index.db），
 *    应用重启后直接查询，无需重新索引。
 *
 * ## 特性
 *
 * - 支持并发安全（每个 workspaceDir 独占一个 manager + Mutex）
 * - 增量同步（mtime+size 未变化的文件跳过重新索引）
 * - 降级安全：FTS5 不可用时自动使用普通表，LIKE 搜索
 */
class MemorySearchManager private constructor(
    private val context: Context,
    private val workspaceDir: File,
    @Volatile private var conversationId: String
) {
    companion object {
        private const val TAG = "MemorySearchManager"
        private const val DB_NAME = "memory_index.db"
        private const val META_TABLE = "memory_files_meta"
        private const val FTS_TABLE = "memory_chunks_fts"
        /**
         * Token budgets from MemoryConfig become character limits by multiplying by this factor,
         * e.g. 500 tokens gives 2000 characters.
         */
        private const val CHARS_PER_TOKEN = 4

        /**
         * Matches only the basic CJK Unified Ideographs block, so kana, Hangul and extension
         * ideographs never trigger the LIKE pass.
         */
        private val CJK_REGEX = Regex("[\u4e00-\u9fff]+")
        /**
         * Only ASCII letters, digits and underscore form words here; this drives the FTS5 query
         * and, in fallback mode, extra LIKE terms.
         */
        private val WORD_REGEX = Regex("[A-Za-z0-9_]+")

        /**
         * Keyed by the absolute path of the database file, so different File objects naming the
         * same workspace share one instance.
         */
        private val cache = ConcurrentHashMap<String, MemorySearchManager>()

        /**
         * Lookup and insert happen inside synchronized(cache), so concurrent callers for one
         * workspace cannot open two helpers on the same file. The id is assigned after the lookup,
         * so the most recent caller's conversationId drives config for every user of the shared
         * instance.
         */
        fun get(context: Context, workspaceDir: File, conversationId: String): MemorySearchManager {
            val dbPath = File(workspaceDir, DB_NAME).absolutePath
            return synchronized(cache) { cache[dbPath] ?: run {
                MemorySearchManager(context.applicationContext, workspaceDir, conversationId)
                    .also { cache[dbPath] = it }
            } }.also { it.conversationId = conversationId }
        }

        /**
         * Removes the entry before closing it, so the next get for this workspace constructs a
         * fresh instance and reopens the database.
         */
        fun close(workspaceDir: File) {
            val dbPath = File(workspaceDir, DB_NAME).absolutePath
            cache.remove(dbPath)?.closeInternal()
        }

        fun closeAll() {
            cache.values.forEach { it.closeInternal() }
            cache.clear()
        }
    }

    /**
     * Built once in init; all reads and writes go through its writableDatabase.
     */
    private val helper: SupportSQLiteOpenHelper
    /**
     * Set only by ensureSchema during construction; it decides whether search runs MATCH queries
     * and which terms the LIKE pass uses.
     */
    private var fts5Available = false
    /**
     * Serializes syncIndex calls only; search does not take this lock.
     */
    private val syncMutex = Mutex()
    private val dbFile = File(workspaceDir, DB_NAME)

    init {
        workspaceDir.mkdirs()
        // The callback's onCreate and onUpgrade do nothing; the tables come from ensureSchema's IF
        // NOT EXISTS statements on every construction instead.
        helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(context)
                .name(dbFile.absolutePath)
                .callback(object : SupportSQLiteOpenHelper.Callback(1) {
                    override fun onCreate(db: SupportSQLiteDatabase) {}
                    override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
                })
                .build()
        )
        // Opening the database and creating tables happen eagerly, so constructing an instance
        // through get does disk I/O on the caller's thread.
        ensureSchema(helper.writableDatabase)
    }

    private fun ensureSchema(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $META_TABLE (
                file_path TEXT PRIMARY KEY,
                mtime INTEGER NOT NULL,
                size INTEGER NOT NULL,
                updated_at INTEGER NOT NULL
            )
            """.trimIndent()
        )

        // If creating the fts5 table throws, for example when SQLite lacks the module, the catch
        // creates a plain table with the same column names. syncIndex's DELETE and INSERT
        // statements then work unchanged in either mode.
        fts5Available = try {
            db.execSQL(
                """
                CREATE VIRTUAL TABLE IF NOT EXISTS $FTS_TABLE USING fts5(
                    content,
                    file_path UNINDEXED,
                    chunk_index UNINDEXED,
                    created_at UNINDEXED
                )
                """.trimIndent()
            )
            true
        } catch (e: Exception) {
            SolmeLog.w(TAG, "FTS5 not available, fallback to regular table for LIKE search", e)
            try {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS $FTS_TABLE (
                        content TEXT,
                        file_path TEXT,
                        chunk_index INTEGER,
                        created_at INTEGER
                    )
                    """.trimIndent()
                )
            } catch (e2: Exception) {
                // A failure here is only logged and fts5Available stays false, so later queries
                // against the missing table fail inside their own try blocks.
                SolmeLog.e(TAG, "Failed to create fallback table", e2)
            }
            false
        }
    }

    /**
     * 同步记忆文件索引。
     * 返回变更统计信息。
     */
    suspend fun syncIndex(): SyncResult = withContext(Dispatchers.IO) {
        syncMutex.withLock {
            val db = helper.writableDatabase
            val memoryFiles = collectMemoryFiles()
            val now = System.currentTimeMillis()
            // Chunk sizes are read on each sync, but the skip test uses only mtime and size, so a
            // new size setting affects only files that change.
            val maxTokens = MemoryConfig.getChunkMaxTokens(context, conversationId)
            val overlapTokens = MemoryConfig.getChunkOverlapTokens(context, conversationId)

            var synced = 0
            var removed = 0
            var chunksCount = 0
            // Holds every file found this run, including skipped ones, so the stale-row pass below
            // deletes only paths that are really gone.
            val processedPaths = mutableSetOf<String>()

            for (file in memoryFiles) {
                val filePath = file.absolutePath
                val mtime = file.lastModified()
                val size = file.length()
                processedPaths.add(filePath)

                val meta = getFileMeta(db, filePath)
                // A file is treated as unchanged only when both mtime and size equal the stored
                // values.
                if (meta != null && meta.first == mtime && meta.second == size) {
                    continue
                }

                // 读取失败时按空内容处理，仍会清空旧分块并更新元数据
                val content = try {
                    file.readText()
                } catch (e: Exception) {
                    SolmeLog.w(TAG, "Failed to read ${file.name}", e)
                    ""
                }

                val chunks = chunkText(content, maxTokens, overlapTokens)
                // The delete, the chunk inserts and the metadata upsert commit together. If any
                // statement throws, endTransaction without success rolls back and keeps the old
                // chunks and metadata, and the exception leaves syncIndex, skipping the remaining
                // files.
                db.beginTransaction()
                try {
                    db.execSQL("DELETE FROM $FTS_TABLE WHERE file_path = ?", arrayOf(filePath))
                    // chunk_index is the 0-based position of the chunk within its file.
                    chunks.forEachIndexed { index, chunk ->
                        db.execSQL(
                            "INSERT INTO $FTS_TABLE (content, file_path, chunk_index, created_at) VALUES (?, ?, ?, ?)",
                            arrayOf(chunk, filePath, index, now)
                        )
                    }
                    db.execSQL(
                        "INSERT OR REPLACE INTO $META_TABLE (file_path, mtime, size, updated_at) VALUES (?, ?, ?, ?)",
                        arrayOf(filePath, mtime, size, now)
                    )
                    db.setTransactionSuccessful()
                    synced++
                    chunksCount += chunks.size
                } finally {
                    db.endTransaction()
                }
            }

            // Paths still in metadata that were not listed this run belong to deleted or moved
            // files. Their chunks and metadata are removed in a per-path transaction.
            val removedPaths = getAllMetaPaths(db).filter { it !in processedPaths }
            for (path in removedPaths) {
                db.beginTransaction()
                try {
                    db.execSQL("DELETE FROM $FTS_TABLE WHERE file_path = ?", arrayOf(path))
                    db.execSQL("DELETE FROM $META_TABLE WHERE file_path = ?", arrayOf(path))
                    db.setTransactionSuccessful()
                    removed++
                } finally {
                    db.endTransaction()
                }
            }

            SolmeLog.d(TAG, "syncIndex: synced=$synced removed=$removed chunks=$chunksCount fts5=$fts5Available")
            SyncResult(synced, removed, chunksCount)
        }
    }

    /**
     * 搜索记忆。
     * 使用 FTS5 bm25() 相关性排序；查询含 CJK 字符时再通过 LIKE 补充匹配。
     */
    suspend fun search(query: String, maxResults: Int? = null): List<MemorySearchResult> =
        withContext(Dispatchers.IO) {
            if (query.isBlank()) return@withContext emptyList()

            val effectiveMax = maxResults ?: MemoryConfig.getMaxResults(context, conversationId)
            val minScore = MemoryConfig.getMinScore(context, conversationId)
            val db = helper.writableDatabase
            val results = mutableMapOf<String, MemorySearchResult>()
            // Fetches twice the wanted count from each query to leave room for deduplication and
            // the minScore filter, e.g. 5 wanted gives LIMIT 10. coerceAtLeast keeps the limit at
            // effectiveMax if doubling overflows to a negative value.
            val fetchLimit = (effectiveMax * 2).coerceAtLeast(effectiveMax)

            // 1. FTS5 搜索
            if (fts5Available) {
                // Returns null when the query has no ASCII word, so pure-CJK queries skip MATCH
                // and depend on the LIKE pass.
                val ftsQuery = buildFtsQuery(query)
                if (ftsQuery != null) {
                    try {
                        // bm25 is more negative for better matches, so ascending ORDER BY rank
                        // puts the best chunks first.
                        val cursor = db.query(
                            """
                            SELECT content, file_path, bm25($FTS_TABLE) AS rank
                            FROM $FTS_TABLE
                            WHERE $FTS_TABLE MATCH ?
                            ORDER BY rank
                            LIMIT ?
                            """.trimIndent(),
                            arrayOf(ftsQuery, fetchLimit.toString())
                        )
                        cursor.use {
                            while (it.moveToNext()) {
                                val content = it.getString(0)
                                val filePath = it.getString(1)
                                val rank = it.getFloat(2)
                                val score = bm25ToScore(rank)
                                mergeResult(results, filePath, content, score)
                            }
                        }
                    } catch (e: Exception) {
                        // A failed MATCH is logged and swallowed; the LIKE pass below still runs
                        // only if the query contains CJK or FTS5 is unavailable.
                        SolmeLog.w(TAG, "FTS5 search failed, will rely on LIKE", e)
                    }
                }
            }

            // 2. LIKE 补充搜索（覆盖 FTS5 中文分词遗漏的场景）
            if (containsCjk(query) || !fts5Available) {
                // With FTS5, only CJK terms go to LIKE; without it, ASCII words are added too
                // because no MATCH ran. For example, "api 测试" in fallback mode yields ["测试",
                // "api"].
                val cjkWords = extractCjkWords(query) +
                    if (fts5Available) emptyList() else WORD_REGEX.findAll(query).map { it.value }.toList()
                if (cjkWords.isNotEmpty()) {
                    // One LIKE clause per term, joined by OR, so a row matching any single term is
                    // returned.
                    val whereClauses = cjkWords.joinToString(" OR ") { "content LIKE ?" }
                    val args = cjkWords.map { "%$it%" }.toMutableList()
                    args.add(fetchLimit.toString())
                    try {
                        val cursor = db.query(
                            "SELECT content, file_path FROM $FTS_TABLE WHERE $whereClauses LIMIT ?",
                            args.toTypedArray()
                        )
                        cursor.use {
                            while (it.moveToNext()) {
                                val content = it.getString(0)
                                val filePath = it.getString(1)
                                // Terms are recounted in Kotlin, ignoring case, to score rows that
                                // contain several terms above rows that contain one.
                                val matchCount = cjkWords.count { word -> content.contains(word, ignoreCase = true) }
                                // One matching term scores 0.5, two score 0.6, and five or more
                                // hit the 0.9 cap; zero would give 0.4, still above the 0.3 floor.
                                val score = (0.5f + (matchCount - 1) * 0.1f).coerceIn(0.3f, 0.9f)
                                mergeResult(results, filePath, content, score)
                            }
                        }
                    } catch (e: Exception) {
                        SolmeLog.w(TAG, "LIKE search failed", e)
                    }
                }
            }

            // minScore filtering happens after merging, so a chunk survives if either pass gave it
            // a high enough score.
            results.values
                .filter { it.score >= minScore }
                .sortedByDescending { it.score }
                .take(effectiveMax)
        }

    /**
     * The key joins path and chunk text with a newline, so identical text in different files stays
     * separate. When both passes return the same chunk, the higher score wins, and on a tie the
     * first entry is kept.
     */
    private fun mergeResult(
        results: MutableMap<String, MemorySearchResult>,
        filePath: String,
        content: String,
        score: Float
    ) {
        val key = "$filePath\n$content"
        val existing = results[key]
        if (existing == null || score > existing.score) {
            results[key] = MemorySearchResult(
                filePath = filePath,
                chunkText = content,
                score = score,
                source = toSource(filePath)
            )
        }
    }

    /**
     * Collects MEMORY.md at the workspace root plus the .md files directly inside memory/,
     * memory/diary/ and knowledge/, without deeper recursion. A null result from listFiles adds
     * nothing.
     */
    private fun collectMemoryFiles(): List<File> {
        val files = mutableListOf<File>()
        val mem = File(workspaceDir, "MEMORY.md")
        if (mem.exists() && mem.isFile) files.add(mem)

        val memDir = File(workspaceDir, "memory")
        if (memDir.exists() && memDir.isDirectory) {
            memDir.listFiles { f -> f.isFile && f.name.endsWith(".md", ignoreCase = true) }
                ?.let { files.addAll(it) }
        }

        val diaryDir = File(memDir, "diary")
        if (diaryDir.exists() && diaryDir.isDirectory) {
            diaryDir.listFiles { f -> f.isFile && f.name.endsWith(".md", ignoreCase = true) }
                ?.let { files.addAll(it) }
        }

        val knowledgeDir = File(workspaceDir, "knowledge")
        if (knowledgeDir.exists() && knowledgeDir.isDirectory) {
            knowledgeDir.listFiles { f -> f.isFile && f.name.endsWith(".md", ignoreCase = true) }
                ?.let { files.addAll(it) }
        }

        return files
    }

    /**
     * Splits on newlines and accumulates whole lines until their summed length exceeds charLimit,
     * then emits a chunk and starts the next one with tail lines from getOverlapLines. The count
     * excludes newline characters, so an emitted chunk can exceed charLimit by its line breaks.
     * Example: limit 10, overlap 4, lines "aaaa","bbbb","cccc" gives "aaaa\nbbbb", then a chunk
     * starting with "bbbb\ncccc".
     */
    private fun chunkText(text: String, maxTokens: Int, overlapTokens: Int): List<String> {
        // Blank content yields no chunks, so syncIndex only deletes the old rows and records the
        // new metadata.
        if (text.isBlank()) return emptyList()

        // The minimum of 1 keeps the slicing loop below advancing; a limit of 0 would never move
        // start forward.
        val charLimit = (maxTokens * CHARS_PER_TOKEN).coerceAtLeast(1)
        val overlapChars = (overlapTokens * CHARS_PER_TOKEN).coerceAtLeast(0)
        val lines = text.split('\n')
        val chunks = mutableListOf<String>()
        var currentLines = mutableListOf<String>()
        var currentChars = 0

        for (line in lines) {
            val lineLen = line.length
            // An over-long line first flushes the pending chunk, then is cut into fixed charLimit
            // slices with no overlap between them.
            if (lineLen > charLimit) {
                if (currentLines.isNotEmpty()) {
                    chunks.add(currentLines.joinToString("\n"))
                    currentLines = mutableListOf()
                    currentChars = 0
                }
                var start = 0
                while (start < line.length) {
                    val end = minOf(start + charLimit, line.length)
                    chunks.add(line.substring(start, end))
                    start = end
                }
                continue
            }

            currentChars += lineLen
            // The isNotEmpty guard means a single line never triggers a flush by itself.
            if (currentChars > charLimit && currentLines.isNotEmpty()) {
                chunks.add(currentLines.joinToString("\n"))
                currentLines = getOverlapLines(currentLines, overlapChars).toMutableList()
                currentLines.add(line)
                currentChars = currentLines.sumOf { it.length }
            } else {
                currentLines.add(line)
            }
        }

        if (currentLines.isNotEmpty()) {
            chunks.add(currentLines.joinToString("\n"))
        }
        return chunks
    }

    /**
     * Walks backward, keeping whole lines while their total stays within targetChars, and stops at
     * the first line that does not fit. Example: target 4 and tail lines "bb","cccc" keep only
     * ["cccc"]; a long final line gives no overlap at all.
     */
    private fun getOverlapLines(lines: List<String>, targetChars: Int): List<String> {
        if (targetChars <= 0) return emptyList()
        val kept = mutableListOf<String>()
        var accumulated = 0
        for (line in lines.reversed()) {
            val len = line.length
            if (accumulated + len > targetChars) break
            accumulated += len
            kept.add(0, line)
        }
        return kept
    }

    /**
     * 构建 FTS5 查询字符串。
     * 提取 ASCII 字母、数字和下划线组成的词，用 OR 连接所有词。
     */
    private fun buildFtsQuery(rawQuery: String): String? {
        // Each word is double-quoted, so typed FTS5 operators such as AND or NEAR are searched as
        // plain terms. For example, "Kotlin coroutine 测试" becomes "Kotlin" OR "coroutine".
        val words = WORD_REGEX.findAll(rawQuery).map { it.value }.toList()
        if (words.isEmpty()) return null

        // 每个词去掉双引号后用双引号包裹，用 OR 连接
        return words.joinToString(" OR ") { word ->
            "\"${word.replace("\"", "")}\""
        }
    }

    /**
     * 将 FTS5 的 bm25() 分数（负数，越小越相关）转换为 0-1 的正相关分数（越大越相关）。
     */
    private fun bm25ToScore(rank: Float): Float {
        // After clamping to [-20, 0], the logistic maps rank -2 to about 0.88, rank 0 (and any
        // positive rank) to 0.5, and -20 to nearly 1, so FTS scores fall between 0.5 and 1.
        val clamped = rank.coerceIn(-20f, 0f)
        return (1.0 / (1.0 + exp(clamped))).toFloat()
    }

    private fun containsCjk(text: String): Boolean {
        return CJK_REGEX.containsMatchIn(text)
    }

    private fun extractCjkWords(text: String): List<String> {
        // 提取连续的 CJK 片段作为整体词汇（如"测试分数"、"出生日期"）
        val segments = CJK_REGEX.findAll(text).map { it.value }.filter { it.length >= 2 }.toList()
        if (segments.isNotEmpty()) return segments
        // 如果没有连续的 CJK 片段（全部是单字），回退到单字提取
        return CJK_REGEX.findAll(text).flatMap { match -> match.value.asSequence() }.map { it.toString() }.toList()
    }

    /**
     * Returns the stored (mtime, size) pair, or null when the file has never been indexed.
     */
    private fun getFileMeta(db: SupportSQLiteDatabase, filePath: String): Pair<Long, Long>? {
        val cursor = db.query(
            "SELECT mtime, size FROM $META_TABLE WHERE file_path = ?",
            arrayOf(filePath)
        )
        return cursor.use {
            if (!it.moveToFirst()) return@use null
            return@use Pair(it.getLong(0), it.getLong(1))
        }
    }

    private fun getAllMetaPaths(db: SupportSQLiteDatabase): List<String> {
        val result = mutableListOf<String>()
        val cursor = db.query("SELECT file_path FROM $META_TABLE")
        cursor.use {
            while (it.moveToNext()) {
                result.add(it.getString(0))
            }
        }
        return result
    }

    /**
     * relativeTo throws when the paths share no common root; the fallback then reports just the
     * file name. Backslashes are normalized to forward slashes.
     */
    private fun toSource(filePath: String): String {
        return try {
            File(filePath).relativeTo(workspaceDir).path.replace('\\', '/')
        } catch (e: Exception) {
            File(filePath).name
        }
    }

    /**
     * Close errors are logged and swallowed, so closeAll continues through the remaining
     * instances.
     */
    private fun closeInternal() {
        try {
            helper.close()
        } catch (e: Exception) {
            SolmeLog.w(TAG, "Error closing db", e)
        }
    }

    /**
     * Closes the database but, unlike the companion close(workspaceDir), leaves this instance in
     * the cache.
     */
    fun close() {
        closeInternal()
    }
}
