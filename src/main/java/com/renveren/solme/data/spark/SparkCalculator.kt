/*
 * Computes a chat streak for one conversation. compute gets messages from loadMessages, keeps user
 * messages and those whose messageType is "scheduler", and turns their timestamps into distinct,
 * ascending local dates. It then decides whether the streak is alive from the days since the last
 * date, and counts backwards from that date. loadMessages reads from the workspace
 * ConversationStore and falls back to DataStore.getMessages when there is no conversation record,
 * the store returns nothing, or an exception is thrown. Only "lenient" relaxes the alive check,
 * but any rule other than "strict" gets the seven-day gap counting.
 */
package com.renveren.solme.data.spark

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.workspace.WorkspaceManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * SparkCalculator — 统计与该 TA 的聊天连续活跃天数
 *
 * rule 参数：
 * - "strict"  每天聊一次，中间不能断超过 1 天
 * - "lenient" 一周内有过一次即视为连续，无需每日聊天
 *
 * 使用方法（协程调用）：
 *   val result = SparkCalculator.compute(context, conversationId, rule = "strict")
 *   // result.alive  -> Boolean  是否点亮
 *   // result.streak -> Int      连续天数（alive=false 时为 0）
 *   // result.lastDate -> LocalDate?  最后一次聊天日期（没有聊天记录时为 null）
 */
object SparkCalculator {

    /**
     * streak is 0 whenever alive is false, and lastDate is null only when no countable dated
     * message exists.
     */
    data class SparkResult(
        val alive: Boolean,
        val streak: Int,
        val lastDate: LocalDate?
    ) {
        companion object {
            fun none() = SparkResult(alive = false, streak = 0, lastDate = null)
        }
    }

    /**
     * 统计连续活跃天数。
     * - conversationId : 会话 ID
     * - rule           : "strict"（每天都聊）或 "lenient"（一周内有过即可）
     */
    suspend fun compute(
        context: Context,
        conversationId: String,
        rule: String = "strict"
    ): SparkResult = withContext(Dispatchers.IO) {
        // The whole computation runs on Dispatchers.IO because loadMessages reads storage.
        val messages = loadMessages(context, conversationId)
        if (messages.isEmpty()) return@withContext SparkResult.none()

        // 所有聊天日期（去重 + 升序）
        // 只计算用户本人真实发出的消息（role == USER），以及 Scheduler 主动触发的消息
        // 其他消息（如模型自动回复）不计入
        val chatDates = messages
            .filter { it.role == MessageRole.USER || it.messageType == "scheduler" }
            .mapNotNull { m ->
                try {
                    // Timestamps of zero or below are dropped, and any conversion failure also
                    // yields null. Dates use the device's default zone, so the same instant can
                    // fall on different days in different zones.
                    if (m.timestamp > 0)
                        LocalDate.ofInstant(Instant.ofEpochMilli(m.timestamp), ZoneId.systemDefault())
                    else null
                } catch (e: Exception) { null }
            }
            .distinct()
            .sorted()

        if (chatDates.isEmpty()) return@withContext SparkResult.none()

        // today uses the same system zone as chatDates, so the day differences below are
        // consistent.
        val today = LocalDate.now()
        val lastChatDate = chatDates.last()

        // ── 热度是否亮着 ──
        val alive = when (rule) {
            "lenient" -> {
                // 一周内有过一次即算点亮
                val daysSinceLast = java.time.temporal.ChronoUnit.DAYS.between(lastChatDate, today)
                // If the last chat was 7 days ago the streak is alive; at 8 days it is not. A last
                // date after today gives a negative count and also counts as alive.
                daysSinceLast <= 7L
            }
            else -> { // "strict"
                // 今天或昨天聊过才算点亮
                val daysSinceLast = java.time.temporal.ChronoUnit.DAYS.between(lastChatDate, today)
                // Alive only if the last chat was today or yesterday, for example not alive when
                // it was 2 days ago.
                daysSinceLast <= 1L
            }
        }

        // The return keeps lastChatDate so callers can still show the last chat.
        if (!alive) return@withContext SparkResult(false, 0, lastChatDate)

        // ── 连续天数计算 ──
        val streak = when {
            // Counts the calendar span rather than the number of chat days. With chat days 1, 5
            // and 10, the gaps are 4 and 5, so curr reaches day 1 and the streak is 10. A gap of 8
            // ends the walk.
            rule != "strict" -> {
                // 连续定义：从最后一条向前，相邻聊天日期的间隔不超过 7 天
                // 连续天数按最早的连续日期到 lastChatDate 的跨度天数计算
                var curr = lastChatDate
                // chatDates is sorted and distinct, so each gap here is at least 1.
                for (idx in (chatDates.size - 2) downTo 0) {
                    val prev = chatDates[idx]
                    val gap = java.time.temporal.ChronoUnit.DAYS.between(prev, curr)
                    if (gap <= 7L) { curr = prev }
                    else break
                }
                (java.time.temporal.ChronoUnit.DAYS.between(curr, lastChatDate) + 1L).toInt()
            }
            else -> { // "strict"
                // 从最后一天向前，每天都必须有聊天记录
                var streakCount = 1
                var curr = lastChatDate
                // idx limits the loop to at most size-1 extra days. Membership is checked against
                // the whole date set, not by index.
                var idx = chatDates.size - 2
                while (idx >= 0) {
                    val expected = curr.minusDays(1)
                    val dateSet = chatDates.toHashSet()
                    if (expected in dateSet) {
                        // With dates on days 6, 8, 9 and 10, days 9 and 8 are found, day 7 is
                        // missing, and the streak is 3.
                        streakCount++
                        curr = expected
                        idx--
                    } else break
                }
                streakCount
            }
        }

        SparkResult(alive = true, streak = streak, lastDate = lastChatDate)
    }

    // ── 加载该会话的消息 ───────────────────────
    private suspend fun loadMessages(
        context: Context,
        conversationId: String
    ): List<Message> {
        // conversationId 是单个会话 ID，需要找到对应的 workspace 才能读消息
        val conv = DataStore.getConversationById(context, conversationId)
            ?: return DataStore.getMessages(context, conversationId)
        return try {
            val ta = conv.taId.takeIf { it.isNotBlank() }
                ?.let { DataStore.getTAById(context, it) }
            // Workspace key order: the TA's workspaceFolder, then the conversation title, then the
            // conversation ID itself.
            val workspaceId = ta?.workspaceFolder?.takeIf { it.isNotBlank() }
                ?: conv.title.takeIf { it.isNotBlank() }
                ?: conversationId
            val folder = WorkspaceManager.getTAFolder(context, workspaceId)
            val store = ConversationStore.forWorkspace(context, folder)
            val entities = store.getAllMessages(conversationId)
            if (entities.isNotEmpty()) {
                entities.map {
                    // Roles other than "user" and "assistant" become SYSTEM, so those messages are
                    // counted only when their messageType is "scheduler".
                    Message(
                        id = it.id.toString(),
                        conversationId = it.sessionId,
                        role = when (it.role) {
                            "user" -> MessageRole.USER
                            "assistant" -> MessageRole.ASSISTANT
                            else -> MessageRole.SYSTEM
                        },
                        content = it.content,
                        timestamp = it.createdAt,
                        messageType = it.messageType
                    )
                }
            } else {
                DataStore.getMessages(context, conversationId)
            }
        } catch (_: Exception) {
            // Any failure in the TA, folder or store lookup falls back to the DataStore messages.
            DataStore.getMessages(context, conversationId)
        }
    }
}
