package com.renveren.solme.data.proactive

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.renveren.solme.MainActivity
import com.renveren.solme.R
import com.renveren.solme.agent.tools.SchedulerCreateTool
import com.renveren.solme.agent.tools.SchedulerStore
import com.renveren.solme.agent.tools.TaskMode
import com.renveren.solme.agent.tools.TaskStatus
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.ProactiveConfig
import com.renveren.solme.data.model.TimeSlot
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.util.SolmeLog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 主动消息的后台任务，三种跑法：
 * - 定时任务（scheduler_create 入队，带 task_id）：MESSAGE 直接把任务文本作为 TA 的消息发出，AI_TASK 由
 *   [ProactiveMessageGenerator] 按任务描述写消息；发出后任务记为 COMPLETED，已取消的任务不再发。
 * - 立即触发（force_generate，不带任务）：不看时间段、冷却和每日上限，为目标会话（或所有开启的会话）写一条。
 * - 周期检查（ProactiveScheduler 每 15 分钟）：对开启主动消息的会话按时间段、冷却、每日上限、未回复退缩和
 *   间隔概率决定要不要写一条；顺带把过了时间却没跑成的等待中任务记为 EXPIRED。
 *
 * 消息存进会话（messageType "scheduler"），并在 "proactive_messages" 渠道发通知，点开进入该会话的聊天。
 */
class ProactiveWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "ProactiveWorker"
        const val KEY_FORCE_GENERATE = "force_generate"
        const val KEY_TARGET_CONVERSATION_ID = "target_conversation_id"

        /** 主动消息在库里的类型；记忆整理按它过滤 */
        const val MESSAGE_TYPE = "scheduler"

        /** 连续未回复时间隔翻倍的上限次数（2^4 = 16 倍） */
        private const val MAX_BACKOFF_STEPS = 4
    }

    override suspend fun doWork(): Result {
        val context = applicationContext
        val forceGenerate = inputData.getBoolean(KEY_FORCE_GENERATE, false)
        val targetConversationId = inputData.getString(KEY_TARGET_CONVERSATION_ID)
        val taskId = inputData.getString(SchedulerCreateTool.KEY_TASK_ID)
        SolmeLog.d(TAG, "ProactiveWorker started, forceGenerate=$forceGenerate, target=$targetConversationId, task=$taskId")

        if (taskId != null && targetConversationId != null) {
            return try {
                runTask(context, targetConversationId, taskId)
                Result.success()
            } catch (e: Exception) {
                // The task stays WAITING; a later periodic run marks it EXPIRED.
                SolmeLog.e(TAG, "Scheduled task $taskId failed", e)
                Result.failure()
            }
        }

        val now = System.currentTimeMillis()
        if (!forceGenerate) expireMissedTasks(context, now)

        val configs = if (targetConversationId != null) {
            listOf(DataStore.getProactiveConfig(context, targetConversationId))
        } else {
            DataStore.getEnabledProactiveConfigs(context)
        }
        for (config in configs) {
            // Errors are caught per conversation so one failure does not stop the others.
            try {
                if (DataStore.getConversationById(context, config.conversationId) == null) continue
                if (DataStore.isConversationDisabled(context, config.conversationId)) continue
                val slot = if (forceGenerate) forcedSlot(context, config) else pickSlot(config, now) ?: continue
                sendSpontaneous(context, config, slot, now)
            } catch (e: Exception) {
                SolmeLog.e(TAG, "Error processing conversation ${config.conversationId}", e)
            }
        }
        SolmeLog.d(TAG, "ProactiveWorker finished")
        return Result.success()
    }

    private suspend fun runTask(context: Context, conversationId: String, taskId: String) {
        val task = SchedulerStore.getTask(context, taskId)
        // A cancelled (or deleted) task is not sent.
        if (task == null || task.status != TaskStatus.WAITING) {
            SolmeLog.d(TAG, "Task $taskId is ${task?.status ?: "gone"}, skip")
            return
        }
        val mode = inputData.getString(SchedulerCreateTool.KEY_TASK_MODE)
            ?.let { name -> TaskMode.values().firstOrNull { it.name == name } }
            ?: task.taskMode
        val content = inputData.getString(SchedulerCreateTool.KEY_TASK_CONTENT) ?: task.content
        SolmeLog.d(TAG, "Running task $taskId (${inputData.getString(SchedulerCreateTool.KEY_TASK_NAME)}), mode=$mode")

        val result = when (mode) {
            TaskMode.MESSAGE -> ProactiveResult(content = content)
            TaskMode.AI_TASK -> generateTyping(context, conversationId, taskSlot(context, content))
        }
        deliver(context, conversationId, result)
        SchedulerStore.updateTaskStatus(context, taskId, TaskStatus.COMPLETED, System.currentTimeMillis())
    }

    /**
     * The enabled slot whose [start, end) window holds the current hour, if the conversation may
     * send now: null outside the active hours, at the daily limit, inside the cooldown, or when
     * the interval draw does not trigger.
     */
    private fun pickSlot(config: ProactiveConfig, now: Long): TimeSlot? {
        val convId = config.conversationId
        val hour = Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.HOUR_OF_DAY)
        val slot = config.timeSlots.firstOrNull { it.enabled && hour >= it.startHour && hour < it.endHour }
        if (slot == null) {
            SolmeLog.d(TAG, "Outside active hours for $convId (hour=$hour), skip")
            return null
        }
        val todayCount = if (config.todayDate == today(now)) config.todayProactiveCount else 0
        if (todayCount >= config.maxPerDay) {
            SolmeLog.d(TAG, "Daily limit reached for $convId ($todayCount/${config.maxPerDay})")
            return null
        }
        val lastActivity = maxOf(config.lastProactiveTime, config.lastUserMessageTime)
        if (lastActivity > 0 && now - lastActivity < config.cooldownMinutes * 60_000L) {
            SolmeLog.d(TAG, "Cooldown active for $convId")
            return null
        }

        // The slot's interval, stretched by the volatility drawn after the last send and doubled
        // for each unreplied proactive message while backoff is on (null reads as on).
        var factor = if (config.volatilityEnabled) config.nextVolatility.toDouble() else 1.0
        if (config.backoffEnabled != false) {
            factor *= (1 shl config.unrepliedProactiveCount.coerceIn(0, MAX_BACKOFF_STEPS)).toDouble()
        }
        val minInterval = slot.minIntervalMin * factor
        val maxInterval = slot.maxIntervalMin * factor
        val elapsedMinutes = if (config.lastProactiveTime > 0) {
            (now - config.lastProactiveTime) / 60_000.0
        } else {
            Double.MAX_VALUE
        }
        if (elapsedMinutes < minInterval) {
            SolmeLog.d(TAG, "Too soon for $convId: elapsed=${elapsedMinutes.toInt()}min < min=${minInterval.toInt()}min")
            return null
        }
        // Probability ramps linearly from the min interval up to certainty at the max interval,
        // scaled by the slot's trigger chance.
        val ramp = if (elapsedMinutes >= maxInterval || maxInterval <= minInterval) {
            1.0
        } else {
            (elapsedMinutes - minInterval) / (maxInterval - minInterval)
        }
        val probability = ramp * slot.triggerChance
        if (Random.nextDouble() >= probability) {
            SolmeLog.d(TAG, "Not triggering for $convId: probability=$probability")
            return null
        }
        return slot
    }

    /** A forced run uses the slot of the current hour (enabled or not), else a "test" slot. */
    private fun forcedSlot(context: Context, config: ProactiveConfig): TimeSlot {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return config.timeSlots.firstOrNull { hour >= it.startHour && hour < it.endHour && it.behaviorText(context).isNotBlank() }
            ?: TimeSlot("test", context.getString(R.string.settings_test), 0, 24, true, 1.0f, 0, 0, "")
    }

    /** An AI task reads its description as the slot's behavior. */
    private fun taskSlot(context: Context, description: String): TimeSlot =
        TimeSlot("task", context.getString(R.string.proactive_slot_task), 0, 24, true, 1.0f, 0, 0, description)

    private suspend fun sendSpontaneous(context: Context, config: ProactiveConfig, slot: TimeSlot, now: Long) {
        val convId = config.conversationId
        val result = generateTyping(context, convId, slot)
        val delivered = deliver(context, convId, result)

        // A declined run still moves the last time, so the TA is not asked again at once; only
        // sent messages count toward the daily limit and the unreplied backoff.
        val latest = DataStore.getProactiveConfig(context, convId)
        val today = today(now)
        val todayCount = if (latest.todayDate == today) latest.todayProactiveCount else 0
        DataStore.saveProactiveConfig(
            context,
            latest.copy(
                lastProactiveTime = now,
                todayDate = today,
                todayProactiveCount = if (delivered && !result.declined) todayCount + 1 else todayCount,
                unrepliedProactiveCount = if (delivered && !result.declined) latest.unrepliedProactiveCount + 1 else latest.unrepliedProactiveCount,
                nextVolatility = if (latest.volatilityEnabled) Random.nextDouble(0.5, 1.5).toFloat() else 1.0f
            )
        )
    }

    /** Generation with the chat's typing indicator on for this conversation. */
    private suspend fun generateTyping(context: Context, conversationId: String, slot: TimeSlot): ProactiveResult {
        DataChangeNotifier.notifyTypingChanged(conversationId, true)
        try {
            return ProactiveMessageGenerator.generate(context, conversationId, slot)
        } finally {
            DataChangeNotifier.notifyTypingChanged(conversationId, false)
        }
    }

    /**
     * Store the message in the conversation and notify. A declined result is stored only when the
     * config shows declined messages. Returns whether a message was stored.
     */
    private suspend fun deliver(context: Context, conversationId: String, result: ProactiveResult): Boolean {
        val config = DataStore.getProactiveConfig(context, conversationId)
        if (result.declined && !config.showAiDeclinedMessage) {
            SolmeLog.d(TAG, "TA declined to send for $conversationId")
            return false
        }
        val conv = DataStore.getConversationById(context, conversationId) ?: return false
        val ta = conv.taId.takeIf { it.isNotBlank() }?.let { DataStore.getTAById(context, it) }
        val folder = ta?.workspaceFolder?.takeIf { it.isNotBlank() }
            ?: conv.title.takeIf { it.isNotBlank() }
            ?: conv.id
        withContext(Dispatchers.IO) {
            val store = ConversationStore.forWorkspace(context, WorkspaceManager.getTAFolder(context, folder))
            store.ensureSession(conversationId, conv.title)
            store.appendMessage(
                sessionId = conversationId,
                role = MessageRole.ASSISTANT,
                content = result.content,
                thinkingContent = result.thinking,
                osContent = result.osPrompt,
                tokenCount = result.tokenCount,
                inputTokens = result.inputTokens,
                outputTokens = result.outputTokens,
                thinkingTokens = result.thinkingTokens,
                messageType = MESSAGE_TYPE
            )
            DataStore.getConversationById(context, conversationId)?.let { latest ->
                DataStore.saveConversation(
                    context,
                    latest.copy(lastMessage = result.content.take(50).replace("\n", " "), updatedAt = System.currentTimeMillis())
                )
            }
        }
        val visible = DataChangeNotifier.currentVisibleConversationId == conversationId
        if (!visible) DataStore.incrementUnreadCount(context, conversationId)
        DataChangeNotifier.notifyConversationChanged(conversationId)

        // Do-not-disturb for proactive messages keeps them silent; an open chat needs no notice.
        if (!visible && !conv.dndProactive) {
            postNotification(context, conversationId, ta?.name?.ifEmpty { null } ?: conv.title, result.content)
        }
        return true
    }

    private fun postNotification(context: Context, conversationId: String, title: String, content: String) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is set up as the notification test sets it up: no channel sound, the sound
        // is played directly.
        if (notificationManager.getNotificationChannel(NotificationTestHelper.CHANNEL_ID) == null) {
            NotificationTestHelper.createAndRegisterChannel(context, notificationManager)
        }
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("conversationId", conversationId)
        }
        // One request code per conversation keeps each conversation's extra apart.
        val pendingIntent = PendingIntent.getActivity(
            context,
            conversationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(context, NotificationTestHelper.CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // One notification per conversation; a newer message replaces the older one.
        notificationManager.notify(conversationId.hashCode(), builder.build())
        NotificationTestHelper.playNotificationSound(context)
    }

    /** Waiting tasks past their time whose work is no longer pending were never run: EXPIRED. */
    private suspend fun expireMissedTasks(context: Context, now: Long) = withContext(Dispatchers.IO) {
        val workManager = WorkManager.getInstance(context)
        for (conv in DataStore.getAllConversations(context)) {
            for (task in SchedulerStore.listTasks(context, conv.id)) {
                if (task.status != TaskStatus.WAITING || task.triggerAt > now) continue
                val pending = try {
                    workManager.getWorkInfosForUniqueWork(task.workName).get().any { !it.state.isFinished }
                } catch (e: Exception) {
                    true
                }
                if (!pending) {
                    SchedulerStore.updateTaskStatus(context, task.id, TaskStatus.EXPIRED, now)
                    SolmeLog.d(TAG, "Task ${task.id} expired")
                }
            }
        }
    }

    private fun today(now: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(now))
}
