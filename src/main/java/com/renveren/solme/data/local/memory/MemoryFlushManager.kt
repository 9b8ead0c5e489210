/*
 * Turns conversation messages into dated memory notes, and from time to time rewrites a long-term
 * memory file from those notes, using a chat model obtained through LLMClientFactory.
 * flushFromMessages filters and de-duplicates messages on the caller's thread and records their
 * MD5 hashes in per-conversation SharedPreferences. It then queues flushWorker on a one-at-a-time
 * IO scope, which summarizes, appends to today's memory file, re-syncs the search indexes, calls
 * the caller's callback and updates mood state. deepDream reads MEMORY.md and recent daily files,
 * asks the model for a [MEMORY] and a [DREAM] section, overwrites MEMORY.md and writes a dream
 * diary. A date-plus-content hash stops deepDream from running twice on the same input in one day.
 */
package com.renveren.solme.data.local.memory

import android.content.Context
import android.content.SharedPreferences
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.entity.MessageEntity
import com.renveren.solme.data.local.memory.search.ConversationIndexer
import com.renveren.solme.data.local.memory.search.HybridSearchManager
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.remote.ChatResult
import com.renveren.solme.data.remote.LLMClientFactory
import com.renveren.solme.data.remote.UnifiedMessage
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

// ================================================================
// MemoryFlushManager — 会话上下文蒸馏 → 语义记忆
//
// 职责：
//   - 将移除的消息蒸馏为每日记忆（追加到当日记忆文件）
//   - 深度整理（deepDream）：由近期每日记录重写 MEMORY.md 并写梦境日记
//   - 异步 worker 串行执行（limitedParallelism(1)）
// ================================================================

class MemoryFlushManager(
    private val context: Context,
    private val workspaceFolder: String,
    private val conversationStore: ConversationStore,
    val conversationId: String
) {
    /**
     * The preference keys below live in a per-conversation file named from PREFS_NAME_PREFIX plus
     * conversationId, so each conversation has its own dedup state and clearDedupState touches
     * only that file.
     */
    companion object {
        private const val TAG = "MemoryFlushManager"
        /**
         * These are getters, so each access builds a new SimpleDateFormat and the flush and dream
         * coroutines never share one formatter instance; both use the device default locale.
         */
        private val DATE_FORMAT: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private val TIME_FORMAT: SimpleDateFormat get() = SimpleDateFormat("HH:mm", Locale.getDefault())

        /** Dedup state SharedPreferences: 按会话隔离 */
        private const val PREFS_NAME_PREFIX = "memory_dedup_"

        /** SP key: 已蒸馏的消息哈希集合（序列化为 StringSet） */
        private const val KEY_TRIMMED_HASHES = "trimmed_flushed_hashes"
        /**
         * Holds hashes of message text already covered by a daily summary; the trim path also adds
         * to it, so a later daily summary skips those messages.
         */
        private const val KEY_DAILY_FLUSHED_HASHES = "daily_flushed_hashes"
        /**
         * Read and written only through computeContentHash, isContentUnchanged and
         * updateLastFlushedHash; the flush path itself never consults it.
         */
        private const val KEY_LAST_FLUSHED_CONTENT_HASH = "last_flushed_content_hash"
        /**
         * Stores the "<date>:<md5 of the daily text>" string of the last dream that got a usable
         * reply.
         */
        private const val KEY_LAST_DREAM_INPUT_HASH = "last_dream_input_hash"
    }

    /** per-conv SP（dedup 持久化） */
    private val dedupPrefs: SharedPreferences =
        context.getSharedPreferences("${PREFS_NAME_PREFIX}${conversationId}", Context.MODE_PRIVATE)

    /**
     * Written by flushFromMessages on the caller's thread and read by awaitLastFlush from any
     * coroutine, hence volatile; it keeps only the most recently dispatched job.
     */
    @Volatile
    private var lastFlushJob: Job? = null

    /** 裁剪蒸馏去重哈希 */
    private val trimmedFlushedHashes: MutableSet<String> = loadTrimmedHashes()

    /** 每日蒸馏去重哈希 */
    private val dailyFlushedHashes: MutableSet<String> = loadDailyFlushedHashes()

    /** 上次成功蒸馏的内容哈希（跳过逻辑：内容未变不蒸馏） */
    private var lastFlushedContentHash: String = dedupPrefs.getString(KEY_LAST_FLUSHED_CONTENT_HASH, "") ?: ""

    /** 最后一次梦境输入哈希 */
    private var lastDreamInputHash: String = dedupPrefs.getString(KEY_LAST_DREAM_INPUT_HASH, "") ?: ""

    /**
     * SupervisorJob keeps one failed job from cancelling the scope, and limitedParallelism(1) lets
     * only one queued flush run at a time on the IO pool; flushMutex adds an explicit lock around
     * each worker.
     */
    private val flushScope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val flushMutex = Mutex()
    /**
     * deepDream runs on Dispatchers.IO rather than flushScope, so this lock serializes dreams
     * only, and a dream can run while a flush is in progress.
     */
    private val dreamMutex = Mutex()

    // ================================================================
    // 去重
    // ================================================================

    private fun loadTrimmedHashes(): MutableSet<String> {
        // Runs during construction through a field initializer, so dedupPrefs must stay declared
        // above trimmedFlushedHashes. toMutableSet copies the stored set, because a set returned
        // by SharedPreferences must not be changed in place.
        val stored = dedupPrefs.getStringSet(KEY_TRIMMED_HASHES, emptySet()) ?: emptySet()
        return stored.toMutableSet()
    }

    private fun loadDailyFlushedHashes(): MutableSet<String> {
        val stored = dedupPrefs.getStringSet(KEY_DAILY_FLUSHED_HASHES, emptySet()) ?: emptySet()
        return stored.toMutableSet()
    }

    /**
     * apply() writes asynchronously, so the in-memory set is the value that later calls in this
     * instance see first.
     */
    private fun saveDailyFlushedHashes() {
        dedupPrefs.edit().putStringSet(KEY_DAILY_FLUSHED_HASHES, dailyFlushedHashes).apply()
    }

    private fun saveTrimmedHashes() {
        dedupPrefs.edit().putStringSet(KEY_TRIMMED_HASHES, trimmedFlushedHashes).apply()
    }

    private fun saveLastFlushedHash() {
        dedupPrefs.edit().putString(KEY_LAST_FLUSHED_CONTENT_HASH, lastFlushedContentHash).apply()
    }

    private fun saveLastDreamHash() {
        dedupPrefs.edit().putString(KEY_LAST_DREAM_INPUT_HASH, lastDreamInputHash).apply()
    }

    /** 清除本会话的全部去重状态 */
    fun clearDedupState() {
        // After this, every message counts as new again, and the next deepDream runs even on
        // unchanged dailies.
        trimmedFlushedHashes.clear()
        dailyFlushedHashes.clear()
        lastFlushedContentHash = ""
        lastDreamInputHash = ""
        dedupPrefs.edit().clear().apply()
        SolmeLog.i(TAG, "clearDedupState: all dedup state cleared for conv=$conversationId")
    }

    // ================================================================
    // flushFromMessages — 核心蒸馏入口
    // ================================================================

    /**
     * 从消息列表蒸馏到当日记忆文件。
     *
     * apiConfig/userName/taName 由调用方提供。
     * 实际蒸馏在 flushScope 中异步串行执行。
     *
     * @param contextSummaryCallback 可选回调：蒸馏完成后把摘要文本传回
     * @param addHashes 是否将消息哈希写入裁剪去重集合。
     */
    fun flushFromMessages(
        messages: List<MessageEntity>,
        reason: String = "trim",
        apiConfig: ApiConfig?,
        userName: String,
        taName: String,
        contextSummaryCallback: ((String) -> Unit)? = null,
        addHashes: Boolean = true
    ): Boolean {
        // Returns true only when a worker was queued, not when a summary was actually written; an
        // empty list or a missing config dispatches nothing.
        if (messages.isEmpty()) return false
        if (apiConfig == null) return false

        // Unless the conversation allows proactive messages in distillation, messages of type
        // "scheduler" are dropped before hashing, so they never enter either hash set.
        val effectiveMessages = if (MemoryConfig.isProactiveInDistillation(context, conversationId)) {
            messages
        } else {
            messages.filter { it.messageType != "scheduler" }
        }
        if (effectiveMessages.isEmpty()) {
            SolmeLog.d(TAG, "flushFromMessages: all messages are scheduler (filtered), skip")
            return false
        }

        // 消息级去重
        val newMessages = mutableListOf<MessageEntity>()
        // The reason picks which set decides novelty: "daily_summary" checks and fills
        // dailyFlushedHashes, while every other reason checks trimmedFlushedHashes. Hashing uses
        // trimmed content, so "hi " and "hi" count as the same message, and empty content is
        // skipped entirely.
        val isDailySummary = reason == "daily_summary"
        var trimmedChanged = false
        var dailyChanged = false
        for (msg in effectiveMessages) {
            val text = msg.content.trim()
            if (text.isEmpty()) continue
            val hash = md5(text)
            if (isDailySummary) {
                if (hash !in dailyFlushedHashes) {
                    dailyFlushedHashes.add(hash)
                    dailyChanged = true
                    newMessages.add(msg)
                }
            } else {
                if (hash !in trimmedFlushedHashes) {
                    // With addHashes false the message is still summarized but not remembered, so
                    // a later trim can flush it again. Duplicates inside one batch are then kept
                    // too: a batch [A, A] keeps one A when addHashes is true and both when it is
                    // false.
                    if (addHashes) {
                        trimmedFlushedHashes.add(hash)
                        trimmedChanged = true
                    }
                    newMessages.add(msg)
                }
            }
        }
        // Hashes are persisted here, before the worker runs, so these messages count as flushed
        // even if the later summary comes back empty or fails.
        if (trimmedChanged) saveTrimmedHashes()
        if (dailyChanged) saveDailyFlushedHashes()

        if (newMessages.isEmpty()) {
            SolmeLog.d(TAG, "flushFromMessages: all messages already flushed, skip")
            return false
        }

        // 非每日摘要路径：若消息已全部被每日摘要覆盖，则跳过文件写入，但仍生成摘要供 callback 使用。
        // 日期摘要路径始终写入文件。
        val skipFileWrite = if (!isDailySummary) {
            // Example: a trim batch [A, B] where both were covered by an earlier daily summary
            // gives skipFileWrite true, and the worker only builds a summary for the callback. If
            // only A was covered, B's hash joins the daily set and both messages are written to
            // the file.
            val allAlreadyFlushed = newMessages.all { md5(it.content.trim()) in dailyFlushedHashes }
            if (allAlreadyFlushed) {
                SolmeLog.i(TAG, "flushFromMessages: all msgs already daily-summarized, skip file write (reason=$reason)")
                true
            } else {
                // 新消息但触发路径不是 daily_summary → 同样加入 dailyFlushedHashes 避免之后重复
                var changed = false
                for (msg in newMessages) {
                    val h = md5(msg.content.trim())
                    if (h !in dailyFlushedHashes) {
                        dailyFlushedHashes.add(h)
                        changed = true
                    }
                }
                if (changed) saveDailyFlushedHashes()
                false
            }
        } else false

        // newMessages is a local list that nothing else modifies after this point, so the queued
        // worker reads a fixed snapshot.
        lastFlushJob = flushScope.launch {
            flushMutex.withLock {
                flushWorker(newMessages, reason, apiConfig, userName, taName, contextSummaryCallback, skipFileWrite)
            }
        }
        SolmeLog.i(TAG, "flushFromMessages: dispatched (reason=$reason, msgs=${newMessages.size}, skipFileWrite=$skipFileWrite)")
        return true
    }

    /**
     * 等待上一次异步蒸馏完成。
     */
    suspend fun awaitLastFlush() {
        // Joins only the job from the latest dispatch, and returns at once if nothing has been
        // dispatched yet.
        lastFlushJob?.join()
    }

    // ================================================================
    // flushWorker — 串行蒸馏 worker
    // ================================================================

    /**
     * 运行异步 flush worker。
     * 蒸馏 → 写文件 → 同步搜索索引 → 回调 → 更新 mood。
     * flushMutex 确保同一时刻只有一个蒸馏执行。
     *
     * @param skipFileWrite 为 true 时跳过文件写入，但仍计算摘要并通过 callback 传递。
     */
    private suspend fun flushWorker(
        messages: List<MessageEntity>,
        reason: String,
        apiConfig: ApiConfig,
        userName: String,
        taName: String,
        contextSummaryCallback: ((String) -> Unit)?,
        skipFileWrite: Boolean = false
    ) {
        try {
            // summarizeMessages returns "" when there is nothing to keep and a local fallback
            // string when the model call throws. The prefix checks below therefore only match when
            // the client returns such text as content.
            val summary = summarizeMessages(messages, apiConfig, userName, taName)
            // Every early return in this block skips the file write, the callback and the mood
            // update alike.
            if (summary.startsWith("请求失败：")) {
                SolmeLog.w(TAG, "flushWorker: summarize request failed, skip writing (reason=$reason): $summary")
                return
            }
            if (summary.startsWith("内容被拦截：")) {
                SolmeLog.w(TAG, "flushWorker: content filtered by provider, skip writing (reason=$reason)")
                return
            }
            if (summary.isBlank() || summary.trim() == "无") {
                SolmeLog.i(TAG, "flushWorker: no valuable content (reason=$reason)")
                return
            }

            // Cleaning can still leave nothing, for example a reply that is only "[DAILY]".
            val cleanedSummary = cleanSummaryOutput(summary)
            if (cleanedSummary.isBlank()) return

            if (skipFileWrite) {
                SolmeLog.i(TAG, "flushWorker: skipped file write (reason=$reason, summary for callback only, chars=${cleanedSummary.length})")
            } else {
                // Appends and never overwrites, so several flushes on one day stack as separate
                // sections, each headed by its reason and HH:mm time; a trim at 14:05 adds "##
                // Trimmed Context (14:05)".
                val memoryFile = WorkspaceManager.getTodayMemoryFile(context, workspaceFolder)
                val now = java.util.Date()
                val timeStr = TIME_FORMAT.format(now)

                val reasonHeader = when (reason) {
                    "daily_summary" -> "## Daily Summary ($timeStr)"
                    "overflow" -> "## Context Overflow Recovery ($timeStr)"
                    "trim" -> "## Trimmed Context ($timeStr)"
                    else -> "## Session Notes ($timeStr)"
                }
                val section = "\n$reasonHeader\n\n$cleanedSummary\n"
                memoryFile.appendText(section)
                SolmeLog.i(TAG, "flushWorker: wrote ${memoryFile.name} (reason=$reason, chars=${cleanedSummary.length})")

                // The index is synced only after a real write; the skipFileWrite path leaves it as
                // it was.
                syncSearchIndex()
            }

            // Callback exceptions are caught separately, so a failing caller does not block the
            // mood update below.
            try {
                contextSummaryCallback?.invoke(cleanedSummary)
            } catch (e: Exception) {
                SolmeLog.w(TAG, "flushWorker: context summary callback failed: ${e.message}")
            }

            // Mood comes from the same cleaned summary, on the skipFileWrite path as well.
            updateMood(cleanedSummary)
        } catch (e: Exception) {
            SolmeLog.w(TAG, "flushWorker: async flush failed (reason=$reason): ${e.message}")
        }
    }

    // ================================================================
    // 内容哈希（内容未变时跳过蒸馏）
    // ================================================================

    fun computeContentHash(messages: List<MessageEntity>): String {
        // Joins the trimmed contents with no separator before hashing.
        return md5(messages.joinToString("") { it.content.trim() })
    }

    /**
     * An empty hash never counts as unchanged, so the initial "" read from preferences cannot
     * cause a skip.
     */
    fun isContentUnchanged(hash: String): Boolean {
        return hash == lastFlushedContentHash && hash.isNotEmpty()
    }

    fun updateLastFlushedHash(hash: String) {
        lastFlushedContentHash = hash
        saveLastFlushedHash()
    }

    // ================================================================
    // 蒸馏摘要（LLM 失败时使用本地 fallback）
    // ================================================================

    private suspend fun summarizeMessages(
        messages: List<MessageEntity>,
        apiConfig: ApiConfig,
        userName: String,
        taName: String
    ): String = withContext(Dispatchers.IO) {
        // A blank result, for example when there are only system-role or empty messages, means no
        // model call is made at all.
        val formattedHistory = formatConversationForSummary(messages, userName, taName)
        if (formattedHistory.isBlank()) return@withContext ""

        // A custom prompt is used only when the toggle is on and its getter returns a value; a
        // null from either getter falls back to the built-in prompt.
        val useCustom = MemoryConfig.isUseCustomPrompts(context, conversationId)
        val customSystem = if (useCustom) MemoryConfig.getCustomSummarizeSystemPrompt(context, conversationId) else null
        val customUser = if (useCustom) MemoryConfig.getCustomSummarizeUserPrompt(context, conversationId) else null

        val systemPrompt = MemoryPrompts.renderSummarizeSystemPrompt(
            customSystem ?: MemoryPrompts.summarizeSystemPrompt(context),
            userName, taName
        )
        val userPrompt = MemoryPrompts.renderSummarizeUserPrompt(
            customUser ?: MemoryPrompts.summarizeUserPrompt(context),
            formattedHistory
        )

        try {
            // Sends a single user turn carrying the rendered history, with a 500-token cap and
            // thinking turned off.
            val client = LLMClientFactory.get(apiConfig.apiType)
            val result = client.chat(
                messages = listOf(
                    UnifiedMessage(role = "user", content = userPrompt)
                ),
                system = systemPrompt,
                apiConfig = apiConfig,
                maxTokens = 500,
                thinkingEnabled = false
            )
            val output = result.content.trim()
            // Token usage is recorded only for a non-empty reply; the fallback paths record
            // nothing.
            if (output.isEmpty() || output == "无") {
                SolmeLog.d(TAG, "summarizeMessages: LLM returned empty or '无', skipping")
                return@withContext ""
            }
            recordMemoryTokenUsage(apiConfig, result)
            output
        } catch (e: HttpException) {
            val code = e.code()
            // Reading the error body can itself throw; that is turned into "" so the fallback
            // still runs.
            val body = try { e.response()?.errorBody()?.string() } catch (_: Exception) { "" }
            SolmeLog.w(TAG, "summarizeMessages: LLM failed (HTTP $code), body=$body")
            // The fallback text carries none of the prefixes that flushWorker checks, so it is
            // written to the memory file just like a model summary.
            extractSummaryFallback(messages, userName, taName)
        } catch (e: Exception) {
            SolmeLog.w(TAG, "summarizeMessages: LLM failed, using fallback: ${e.message}")
            extractSummaryFallback(messages, userName, taName)
        }
    }

    /**
     * 格式化消息列表为可读对话文本（单条 cap 500 字）。
     */
    private fun formatConversationForSummary(
        messages: List<MessageEntity>,
        userName: String,
        taName: String
    ): String {
        // Example: an 800-character user message becomes "<userName>: " followed by its first 500
        // characters; messages with roles other than user and assistant produce nothing.
        return messages
            .mapNotNull { msg ->
                var text = msg.content.trim()
                if (text.isEmpty()) return@mapNotNull null
                // 单条消息超过 500 字截断
                if (text.length > 500) text = text.take(500)
                val role = when (msg.role) {
                    "user" -> userName
                    "assistant" -> taName
                    else -> return@mapNotNull null
                }
                "$role: $text"
            }
            .joinToString("\n")
    }

    /**
     * 备选摘要提取（LLM 请求失败时的本地 fallback）。
     */
    private fun extractSummaryFallback(
        messages: List<MessageEntity>,
        userName: String,
        taName: String
    ): String {
        val parts = mutableListOf<String>()
        for (msg in messages) {
            val text = msg.content.trim()
            if (text.isEmpty()) continue
            val role = when (msg.role) {
                "user" -> userName
                "assistant" -> taName
                else -> continue
            }
            // Takes the first non-blank line without trimming it, then keeps up to 50 characters.
            // Example: a user message "hello\nmore" and an assistant message "sure" give
            // "<userName>说了hello; <taName>说了sure".
            val firstLine = text.split("\n").firstOrNull { it.trim().isNotEmpty() }
            if (firstLine != null) {
                parts.add("$role" + "说了" + firstLine.take(50))
            }
        }
        return parts.joinToString("; ")
    }

    // ================================================================
    // deepDream — 由近期每日记录整理 MEMORY.md，并写梦境日记
    // ================================================================

    suspend fun deepDream(
        apiConfig: ApiConfig?,
        userName: String,
        taName: String,
        lookbackDays: Int = 1,
        force: Boolean = false
    ): Boolean = withContext(Dispatchers.IO) {
        // The whole dream runs under dreamMutex; every exit returns false except one that
        // completes the MEMORY.md write.
        dreamMutex.withLock {
            if (apiConfig == null) {
                SolmeLog.w(TAG, "deepDream: no API config, skipping")
                return@withLock false
            }
            SolmeLog.i(TAG, "deepDream: starting (lookback=$lookbackDays days)")
            val mainMemory = readMainMemory()
            val recentDailies = readRecentDailies(lookbackDays)
            // With no recent dailies nothing is sent to the model, so an existing MEMORY.md is
            // never rewritten from empty input.
            if (recentDailies.isBlank()) {
                SolmeLog.i(TAG, "deepDream: no recent daily records, skipping to preserve MEMORY.md")
                return@withLock false
            }
            val dailiesHash = md5(recentDailies)
            val today = DATE_FORMAT.format(Date())
            // 同一天、同样输入只整理一次
            val inputHash = "$today:$dailiesHash"
            // The date prefix means the same dailies dream again on a new day; force skips this
            // check entirely.
            if (!force && inputHash == lastDreamInputHash) {
                SolmeLog.i(TAG, "deepDream: already dreamed today with same content, skipping")
                return@withLock false
            }

            SolmeLog.i(TAG, "deepDream: MEMORY.md=${mainMemory.length} chars, daily=${recentDailies.length} chars")
            val useCustom = MemoryConfig.isUseCustomPrompts(context, conversationId)
            val customSystem = if (useCustom) MemoryConfig.getCustomDreamSystemPrompt(context, conversationId) else null
            val customUser = if (useCustom) MemoryConfig.getCustomDreamUserPrompt(context, conversationId) else null
            val maxLength = MemoryConfig.getMemoryMdMaxLength(context, conversationId)

            val systemPrompt = MemoryPrompts.renderDreamSystemPrompt(
                customSystem ?: MemoryPrompts.dreamSystemPrompt(context),
                userName, taName, maxLength
            )
            val userPrompt = MemoryPrompts.renderDreamUserPrompt(
                customUser ?: MemoryPrompts.dreamUserPrompt(context),
                mainMemory.ifBlank { "(empty)" },
                recentDailies.ifBlank { "(no recent daily records)" },
                lookbackDays
            )

            val startTime = System.currentTimeMillis()
            val output: String
            try {
                val inputLength = mainMemory.length + recentDailies.length
                // 输出 token 上限随输入长度伸缩，限定在 2000..8000
                val maxTokens = maxOf(2000, minOf(inputLength, 8000))
                val client = LLMClientFactory.get(apiConfig.apiType)
                val result = client.chat(
                    messages = listOf(
                        UnifiedMessage(role = "user", content = userPrompt)
                    ),
                    system = systemPrompt,
                    apiConfig = apiConfig,
                    maxTokens = maxTokens,
                    thinkingEnabled = false
                )
                output = result.content.trim()
                val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
                if (output.startsWith("请求失败：")) {
                    SolmeLog.w(TAG, "deepDream: LLM request failed (${elapsed}s), skip: $output")
                    return@withLock false
                }
                if (output.startsWith("内容被拦截：")) {
                    SolmeLog.w(TAG, "deepDream: content filtered by provider (${elapsed}s), skip")
                    return@withLock false
                }
                if (output.isBlank()) {
                    SolmeLog.w(TAG, "deepDream: LLM returned empty (${elapsed}s)")
                    return@withLock false
                }
                // The hash is saved once a usable reply arrives and before parsing, so a reply
                // without a [MEMORY] section still marks this input as dreamed for today.
                lastDreamInputHash = inputHash
                saveLastDreamHash()
                SolmeLog.i(TAG, "deepDream: LLM done (${elapsed}s, ${output.length} chars)")
                recordMemoryTokenUsage(apiConfig, result)
            } catch (e: HttpException) {
                val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
                val code = e.code()
                val body = try { e.response()?.errorBody()?.string() } catch (_: Exception) { "" }
                SolmeLog.w(TAG, "deepDream: LLM failed (${elapsed}s): HTTP $code, body=$body")
                return@withLock false
            } catch (e: Exception) {
                val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
                SolmeLog.w(TAG, "deepDream: LLM failed (${elapsed}s): ${e.message}")
                return@withLock false
            }

            // Code fences are stripped anywhere in the reply before the tags are located.
            val (memoryPart, dreamPart) = parseDreamOutput(output)
            if (memoryPart.isBlank()) {
                SolmeLog.w(TAG, "deepDream: no [MEMORY] section, skipping overwrite")
                return@withLock false
            }

            try {
                val oldLength = mainMemory.length
                // Overwrites MEMORY.md with only the [MEMORY] section plus a trailing newline.
                WorkspaceManager.writeMemoryMd(context, workspaceFolder, "$memoryPart\n")
                SolmeLog.i(TAG, "deepDream: updated MEMORY.md ($oldLength → ${memoryPart.length} chars)")
            } catch (e: Exception) {
                SolmeLog.w(TAG, "deepDream: failed to write MEMORY.md: ${e.message}")
                return@withLock false
            }

            // The index sync runs before the diary is written, and a diary failure does not change
            // the true result.
            syncSearchIndex()

            if (dreamPart.isNotBlank()) {
                try {
                    writeDreamDiary(dreamPart)
                } catch (e: Exception) {
                    SolmeLog.w(TAG, "deepDream: failed to write dream diary: ${e.message}")
                }
            }
            true
        }
    }

    private suspend fun recordMemoryTokenUsage(apiConfig: ApiConfig, result: ChatResult) {
        try {
            conversationStore.recordChatUsage(conversationId, apiConfig, result, "memory")
        } catch (e: Exception) {
            SolmeLog.w(TAG, "recordMemoryTokenUsage failed: ${e.message}")
        }
    }

    private fun readMainMemory(): String {
        return WorkspaceManager.readMemoryMd(context, workspaceFolder).trim()
    }

    private fun readRecentDailies(lookbackDays: Int): String {
        val files = WorkspaceManager.getRecentDailyMemoryFiles(context, workspaceFolder, lookbackDays)
        if (files.isEmpty()) return ""
        val parts = mutableListOf<String>()
        for (file in files) {
            val text = file.readText().trim()
            if (text.isNotEmpty()) {
                parts.add("### ${file.nameWithoutExtension}\n\n$text")
            }
        }
        return parts.joinToString("\n\n")
    }

    /**
     * 拆分 dream 输出：[MEMORY] 段 → 新 MEMORY.md，[DREAM] 段 → 梦境日记。
     */
    private fun parseDreamOutput(raw: String): Pair<String, String> {
        val cleaned = raw.trim().replace("```", "")
        val memoryPart = if (cleaned.contains("[MEMORY]")) {
            // The 8 skips the length of "[MEMORY]" and the 7 at the [DREAM] lookup skips
            // "[DREAM]". The memory part ends at a [DREAM] tag that follows it, otherwise at
            // the end of the text.
            val start = cleaned.indexOf("[MEMORY]") + 8
            val end = cleaned.indexOf("[DREAM]", start).let { if (it >= 0) it else cleaned.length }
            cleaned.substring(start, end).trim()
        } else {
            ""
        }
        var dreamPart = ""
        if (cleaned.contains("[DREAM]")) {
            // The dream part runs from the first [DREAM] tag to the end of the text. Example:
            // "[MEMORY]\nA\n[DREAM]\nB" parses to ("A", "B").
            dreamPart = cleaned.substring(cleaned.indexOf("[DREAM]") + 7).trim()
        }
        return memoryPart to dreamPart
    }

    private fun writeDreamDiary(content: String) {
        val dateStr = DATE_FORMAT.format(Date())
        val file = WorkspaceManager.getDreamFile(context, workspaceFolder)
        // Overwrites the file returned by getDreamFile, so that file holds only the latest diary
        // text.
        file.writeText("# Dream Diary: $dateStr\n\n$content\n")
        SolmeLog.i(TAG, "deepDream: wrote dream diary to ${file.name}")
    }

    // ================================================================
    // mood — 按摘要关键词粗略判断情绪
    // ================================================================

    private fun updateMood(dailyPart: String) {
        try {
            val moodJson = WorkspaceManager.readMoodJson(context, workspaceFolder)
            // Lower-casing affects only the Latin keyword "emo". The lists are checked in order
            // and the first match wins: a summary containing 兴奋 counts as happy, because that word
            // is in the first list; "excited" needs 期待, 激动 or 马上 with no earlier list matching.
            val lower = dailyPart.lowercase(Locale.ROOT)
            val (mood, intensity) = when {
                listOf("开心", "高兴", "好耶", "哈哈", "太好了", "兴奋").any { lower.contains(it) } -> "happy" to 0.7f
                listOf("emo", "难过", "伤心", "低落", "睡不着", "想哭").any { lower.contains(it) } -> "emo" to 0.7f
                listOf("无聊", "闲", "没事做", "发呆").any { lower.contains(it) } -> "bored" to 0.6f
                listOf("生气", "烦", "讨厌", "恼火").any { lower.contains(it) } -> "annoyed" to 0.6f
                listOf("期待", "激动", "兴奋", "马上").any { lower.contains(it) } -> "excited" to 0.7f
                else -> "calm" to 0.5f
            }
            // Intensity is stored as a quoted string such as "0.7", because updateMoodJsonField
            // writes only quoted values.
            val withIntensity = updateMoodJsonField(updateMoodJsonField(moodJson, "mood", mood), "intensity", intensity.toString())
            val today = DATE_FORMAT.format(Date())
            val newJson = updateMoodJsonField(withIntensity, "last_chat", today)
            WorkspaceManager.writeMoodJson(context, workspaceFolder, newJson)

            // The DataStore sync has its own catch, so its failure leaves the mood.json write in
            // place.
            try {
                val moodState = DataStore.getMoodState(context, conversationId)
                val now = System.currentTimeMillis()
                // since keeps its old timestamp while the mood stays the same and resets to now
                // when the mood changes; recentSummaries keeps the last three summaries, newest
                // last.
                val since = if (mood == moodState.mood) moodState.since else now
                val summaries = (moodState.recentSummaries + dailyPart.trim()).takeLast(3)
                val state = moodState.copy(
                    mood = mood,
                    intensity = intensity,
                    since = since,
                    lastChatSummary = dailyPart.trim().take(50),
                    recentSummaries = summaries
                )
                DataStore.saveMoodState(context, state)
            } catch (e: Exception) {
                SolmeLog.w(TAG, "updateMood: sync DataStore failed: ${e.message}")
            }
        } catch (e: Exception) {
            SolmeLog.w(TAG, "updateMood: failed: ${e.message}")
        }
    }

    /** 替换或追加 JSON 中的字符串字段（简单文本处理） */
    private fun updateMoodJsonField(json: String, field: String, value: String): String {
        // Matches only a field whose value is a quoted string; a field with any other value falls
        // through to the append path below.
        val regex = Regex("\"" + field + "\"\\s*:\\s*\"[^\"]*\"")
        val replacement = "\"$field\": \"$value\""
        if (regex.containsMatchIn(json)) {
            return regex.replace(json, replacement)
        }
        // Example: adding intensity to {"mood": "calm"} strips the closing brace and yields
        // {"mood": "calm", "intensity": "0.7"}, while an empty {} becomes {"intensity": "0.7"}.
        val trimmed = json.trim().trimEnd('}')
        if (trimmed.trim() == "{") {
            return "{\"$field\": \"$value\"}"
        }
        return "$trimmed, \"$field\": \"$value\"}"
    }

    /** 去掉摘要中的段落标记和 markdown 代码块包裹 */
    private fun cleanSummaryOutput(raw: String): String {
        var text = raw.trim()
        // Only leading tags are removed, each at most once, with [DAILY] checked before [MEMORY].
        // Example: "```markdown\nnote\n```" becomes "note".
        if (text.isEmpty() || text == "无") return ""
        if (text.startsWith("[DAILY]")) {
            text = text.substringAfter("[DAILY]").trim()
        }
        if (text.startsWith("[MEMORY]")) {
            text = text.substringAfter("[MEMORY]").trim()
        }
        if (text.startsWith("```")) {
            text = text.removePrefix("```markdown").removePrefix("```").trim()
            if (text.endsWith("```")) {
                text = text.removeSuffix("```").trim()
            }
        }
        return text
    }

    private suspend fun syncSearchIndex() {
        try {
            // The hybrid search index is synced every time, and conversation indexing runs only
            // when it is enabled for this conversation. Failures are logged and swallowed, so a
            // flush or a dream still completes.
            val taFolder = WorkspaceManager.getTAFolder(context, workspaceFolder)
            val searchManager = HybridSearchManager.get(context, taFolder, conversationId)
            val (ftsResult, vectorResult) = searchManager.syncIndex()
            SolmeLog.d(TAG, "syncSearchIndex: fts=$ftsResult vector=$vectorResult")
            if (!MemoryConfig.isConversationIndexEnabled(context, conversationId)) return
            val indexer = ConversationIndexer.get(context, taFolder, conversationId)
            val conversationResult = indexer.syncIndex(conversationId, conversationStore)
            SolmeLog.d(TAG, "syncSearchIndex: conversation=$conversationResult")
        } catch (e: Exception) {
            SolmeLog.w(TAG, "syncSearchIndex: failed (non-fatal): ${e.message}")
        }
    }

    private fun md5(text: String): String {
        // Each byte becomes two lowercase hex digits, giving 32 characters; this string is the key
        // in both hash sets and in both stored last-hash values.
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

}
