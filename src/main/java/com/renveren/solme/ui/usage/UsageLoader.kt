package com.renveren.solme.ui.usage

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.SolmeDatabase
import com.renveren.solme.data.local.memory.entity.TokenUsageEntity
import com.renveren.solme.data.workspace.WorkspaceManager
import java.io.File
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the token usage records of every TA workspace (each has its own sessions.db) and sums
 * them per day, per model and per conversation for the chosen time range.
 */
internal object UsageLoader {

    private const val SESSIONS_DB_FILE = "sessions.db"

    /**
     * The first millisecond a range counts from, or null for all records. Today starts at local
     * midnight; 7 and 30 days include today, so 7 days start at midnight six days ago.
     */
    fun rangeStart(range: TimeRange, customStart: Long): Long? {
        val today = LocalDate.now()
        fun startOf(day: LocalDate) = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return when (range) {
            TimeRange.TODAY -> startOf(today)
            TimeRange.SEVEN_DAYS -> startOf(today.minusDays(6))
            TimeRange.THIRTY_DAYS -> startOf(today.minusDays(29))
            TimeRange.ALL -> null
            TimeRange.CUSTOM -> customStart
        }
    }

    suspend fun load(context: Context, range: TimeRange, customStart: Long, customEnd: Long): UsageUiState =
        withContext(Dispatchers.IO) {
            val start = rangeStart(range, customStart)
            // Only a custom range has an end; the others run up to now.
            val end = if (range == TimeRange.CUSTOM) customEnd else Long.MAX_VALUE
            val conversations = DataStore.getAllConversations(context).associateBy { it.id }
            val tas = DataStore.getAllTAs(context).associateBy { it.id }

            val records = mutableListOf<TokenUsageEntity>()
            val titles = mutableMapOf<String, String>()
            val avatars = mutableMapOf<String, String>()
            WorkspaceManager.listExistingWorkspaces(context).forEach { dir ->
                // A workspace without a database has no usage; opening one would create it.
                if (!File(dir, SESSIONS_DB_FILE).exists()) return@forEach
                val dao = SolmeDatabase.get(context, dir).tokenUsageDao()
                val rows = (if (start == null) dao.getAll() else dao.getUsageSince(start))
                    .filter { it.createdAt <= end }
                rows.forEach { r ->
                    if (r.conversationId in titles) return@forEach
                    val conv = conversations[r.conversationId]
                    // A deleted conversation still shows under its TA's workspace name.
                    titles[r.conversationId] = conv?.title?.takeIf { it.isNotBlank() } ?: dir.name
                    val avatar = conv?.let { c -> tas[c.taId]?.avatarPath?.takeIf { it.isNotBlank() } ?: c.avatarOriginalPath }
                    if (!avatar.isNullOrBlank()) avatars[r.conversationId] = avatar
                }
                records += rows
            }

            val dayFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val daily = records.groupBy { dayFormat.format(Date(it.createdAt)) }
                .map { (day, rows) ->
                    DailyUsage(
                        date = day,
                        inputTokens = rows.sumOf { it.inputTokens },
                        outputTokens = rows.sumOf { it.outputTokens },
                        thinkingTokens = rows.sumOf { it.thinkingTokens ?: 0 },
                        totalTokens = rows.sumOf { it.totalTokens },
                    )
                }
                .sortedBy { it.date }

            // The same model under two configs counts as two entries.
            val models = records.groupBy { it.configId to it.model }
                .map { (k, rows) ->
                    ModelUsage(
                        key = "${k.first}/${k.second}",
                        model = k.second,
                        configId = k.first.takeIf { it.isNotBlank() },
                        inputTokens = rows.sumOf { it.inputTokens },
                        outputTokens = rows.sumOf { it.outputTokens },
                        thinkingTokens = rows.sumOf { it.thinkingTokens ?: 0 },
                        totalTokens = rows.sumOf { it.totalTokens },
                        hasEmbedding = rows.any { it.source == "embedding" },
                    )
                }
                .sortedByDescending { it.totalTokens }

            val perConversation = records.groupBy { it.conversationId }
                .map { (id, rows) ->
                    ConversationUsage(
                        conversationId = id,
                        inputTokens = rows.sumOf { it.inputTokens },
                        outputTokens = rows.sumOf { it.outputTokens },
                        thinkingTokens = rows.sumOf { it.thinkingTokens ?: 0 },
                        totalTokens = rows.sumOf { it.totalTokens },
                    )
                }
                .sortedByDescending { it.totalTokens }

            val configNames = DataStore.getAllApiConfigs(context).associate { it.id to it.name } +
                DataStore.getEmbeddingConfigs(context).associate { it.id to it.name }

            UsageUiState(
                isLoading = false,
                dailyUsages = daily,
                modelUsages = models,
                conversationUsages = perConversation,
                conversationTitles = titles,
                conversationAvatars = avatars,
                configNames = configNames,
                totalInput = records.sumOf { it.inputTokens },
                totalOutput = records.sumOf { it.outputTokens },
                totalThinking = records.sumOf { it.thinkingTokens ?: 0 },
                totalTokens = records.sumOf { it.totalTokens },
                currentTimeRange = range,
                customStart = customStart,
                customEnd = customEnd,
            )
        }
}
