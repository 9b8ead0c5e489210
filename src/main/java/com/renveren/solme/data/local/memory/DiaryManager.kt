/*
 * Writes an LLM-generated diary entry for one conversation into the workspace's diary file.
 * generateDiary runs on the IO dispatcher. It uses either the supplied summary or today's memory
 * file as input, then adds a time section and the current mood description to build the prompt. It
 * calls the configured client and rejects replies that are failed, filtered or blank. On success
 * it records token usage, appends a timestamped section to the file, stores the last diary message
 * id and time, and resyncs the search index.
 */
package com.renveren.solme.data.local.memory

import android.content.Context
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.search.HybridSearchManager
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.MoodState
import com.renveren.solme.data.remote.LLMClientFactory
import com.renveren.solme.data.remote.UnifiedMessage
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DiaryManager(
    private val context: Context,
    private val conversationId: String,
    private val workspaceFolder: String
) {
    companion object {
        private const val TAG = "DiaryManager"
        /**
         * These shared formatters are not thread-safe, so each use below wraps them in
         * synchronized on the formatter instance.
         */
        private val DATE_FORMAT = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        private val TIME_FORMAT = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
    }

    /**
     * Returns false without writing anything when the config is missing, there is no input text,
     * the call throws, or the reply is rejected. Failures in usage recording or index sync are
     * only logged and still yield true.
     */
    suspend fun generateDiary(
        apiConfig: ApiConfig?,
        userName: String,
        taName: String,
        lastMessageRowId: Long,
        newMessagesSummary: String = ""
    ): Boolean = withContext(Dispatchers.IO) {
        if (apiConfig == null) {
            SolmeLog.w(TAG, "generateDiary: apiConfig is null, skip")
            return@withContext false
        }

        // ── Build conversation summary for this diary ──
        val conversationSummary = if (newMessagesSummary.isNotBlank()) {
            // Use pre-generated summary
            newMessagesSummary
        } else {
            // Use daily memory content
            val dailyFile = WorkspaceManager.getTodayMemoryFile(context, workspaceFolder)
            // An empty new-messages summary with no daily memory file leaves nothing to write
            // about, so the run ends here.
            if (!dailyFile.exists()) {
                SolmeLog.d(TAG, "generateDiary: no daily memory and no new messages, skip")
                return@withContext false
            }
            dailyFile.readText()
        }

        // ── Gather mood state ──
        val mood = DataStore.getMoodState(context, conversationId)
        val moodDesc = MoodState.description(mood.mood, mood.intensity, mood.lastChat, context)

        // Use custom diary system prompt if custom prompts are enabled
        val useCustom = MemoryConfig.isUseCustomPrompts(context, conversationId)
        val customDiarySystem = if (useCustom) MemoryConfig.getCustomDiarySystemPrompt(context, conversationId) else null
        val rawSystemPrompt = customDiarySystem ?: MemoryPrompts.diarySystemPrompt(context)
        val systemPrompt = MemoryPrompts.renderDiarySystemPrompt(rawSystemPrompt, userName, taName)

        // ── Time context ──
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY)
        // Hours map to a period label. For example, 12 gives noon, and 18 through 23 fall through
        // to evening.
        val timePeriod = when (hour) {
            in 0..5 -> context.getString(R.string.chat_period_early_morning)
            in 6..8 -> context.getString(R.string.chat_period_morning)
            in 9..11 -> context.getString(R.string.chat_period_forenoon)
            12 -> context.getString(R.string.chat_period_noon)
            in 13..17 -> context.getString(R.string.chat_period_afternoon)
            else -> context.getString(R.string.chat_period_evening)
        }
        // This formatter is built per call rather than shared, with the Chinese locale fixed
        // regardless of device settings.
        val fullFormat = SimpleDateFormat("yyyy年M月d日 EEEE HH:mm", java.util.Locale.CHINESE)
        val currentTimeSection = buildString {
            append("【现在的时间】")
            append('\n')
            append(fullFormat.format(Date()))
            append("（$timePeriod）")
        }

        val userPrompt = buildString {
            append(currentTimeSection)
            append("\n\n【自上次日记以来的互动】\n")
            append(conversationSummary)
            append("\n\n【你现在的情绪】\n")
            append(moodDesc)
            append("\n\n请写一段日记，记录刚才和").append(userName).append("的互动感受。不要重复之前日记已经写过的话题。")
        }

        SolmeLog.d(TAG, "generateDiary: calling LLM for diary entry")
        val client = LLMClientFactory.get(apiConfig.apiType)
        val result = try {
            client.chat(
                messages = listOf(UnifiedMessage("user", userPrompt)),
                system = systemPrompt,
                apiConfig = apiConfig,
                maxTokens = 1000
            )
        } catch (e: Exception) {
            SolmeLog.e(TAG, "generateDiary: LLM call failed", e)
            return@withContext false
        }

        val trimmed = result.content.trim()
        // Replies starting with these prefixes are treated as client-reported failures rather than
        // diary text, so they never reach the file.
        if (trimmed.startsWith("请求失败：")) {
            SolmeLog.w(TAG, "generateDiary: LLM request failed, skip: $trimmed")
            return@withContext false
        }
        if (trimmed.startsWith("内容被拦截：")) {
            SolmeLog.w(TAG, "generateDiary: content filtered by provider, skip")
            return@withContext false
        }
        if (trimmed.isBlank()) {
            SolmeLog.w(TAG, "generateDiary: LLM returned empty content")
            return@withContext false
        }

        // Store diary token consumption
        try {
            // Usage recording runs before the file write, and its failure is swallowed so the
            // diary is still saved.
            val ta = WorkspaceManager.getTAFolder(context, workspaceFolder)
            val store = ConversationStore.forWorkspace(context, ta)
            store.recordChatUsage(conversationId, apiConfig, result, "diary")
        } catch (e: Exception) {
            SolmeLog.w(TAG, "generateDiary: record token usage failed: ${e.message}")
        }

        // ── Append entry to today's diary file ──
        val diaryFile = WorkspaceManager.getDiaryFile(context, workspaceFolder)
        val timeHeader = synchronized(TIME_FORMAT) { TIME_FORMAT.format(Date()) }

        val diaryText = buildString {
            // The date header is added only when the file does not exist yet, so later entries in
            // the same file add just their HH:mm section.
            if (!diaryFile.exists()) {
                append("# Diary: ${synchronized(DATE_FORMAT) { DATE_FORMAT.format(Date()) }}\n\n")
            }
            append("## ").append(timeHeader).append('\n')
            append('\n')
            append(trimmed)
            append("\n\n")
        }

        diaryFile.appendText(diaryText)

        SolmeLog.i(TAG, "generateDiary: diary entry written to ${diaryFile.name}")

        // ── Update last diary message ID and time ──
        MemoryConfig.setLastDiaryMessageId(context, conversationId, lastMessageRowId)
        MemoryConfig.setLastDiaryTime(context, conversationId, System.currentTimeMillis())

        // ── Sync search index ──
        try {
            val ta = WorkspaceManager.getTAFolder(context, workspaceFolder)
            // The index sync follows the write so the new entry is included. A failure here is
            // logged and the method still returns true.
            val hybridSearchManager = HybridSearchManager.get(context, ta, conversationId)
            hybridSearchManager.syncIndex()
        } catch (e: Exception) {
            SolmeLog.w(TAG, "generateDiary: sync search index failed", e)
        }

        true
    }
}
