/*
 * Turns a model's request for a delayed reminder into a scheduled background job. execute runs on
 * the IO dispatcher and checks the arguments first. It then converts the relative delay into
 * seconds and turns on the conversation's proactive config if that config is off. Next it enqueues
 * a one-time ProactiveWorker request that carries the task fields as input data, records the task
 * in SchedulerStore, and returns a readable summary. Any exception thrown along the way becomes a
 * failed ToolResult rather than escaping.
 */
package com.renveren.solme.agent.tools

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getString
import com.renveren.solme.agent.parseToolArguments
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.proactive.ProactiveWorker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 创建定时任务的工具
 */
object SchedulerCreateTool : Tool {

    override val name = "scheduler_create"
    override val description = """创建定时任务（提醒、延迟消息、周期性跟进等）。

⚠️ 仅当需要「定时/提醒/X分钟后/X点」等延迟执行时才使用此工具。

使用方法：
- name: 任务名称（简短描述，如"换好衣服"、"吃饭提醒"）
- schedule_value: 延迟时间，支持相对格式：+5s（5秒）、+10m（10分钟）、+1h（1小时）、+1d（1天）
- message: 固定消息内容（到时直接发送该内容，与 ai_task 二选一）
- ai_task: AI任务描述（到时由AI根据描述生成消息，与 message 二选一）

两种模式选择：
- message 模式：适合固定的提醒，如"该吃药了"、"该开会了"
- ai_task 模式：适合需要AI自然生成的场景，如"你刚换好衣服，告诉对方你准备好了，简短自然"

示例：
- 5分钟后提醒：schedule_value="+5m", message="该开会了"
- 2-3分钟后跟进：schedule_value="+3m", ai_task="你刚换好衣服，告诉对方你准备好了""""
    /**
     * A JSON-Schema-style description in which only name and schedule_value are required; the rule
     * that exactly one of message or ai_task must be given is enforced in execute, not here.
     */
    override val parameters = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "name" to mapOf(
                "type" to "string",
                "description" to "任务名称（简短描述，如\"换好衣服\"、\"吃饭提醒\"）"
            ),
            "schedule_value" to mapOf(
                "type" to "string",
                "description" to "延迟时间，支持相对格式：+5s（5秒）、+10m（10分钟）、+1h（1小时）、+1d（1天）"
            ),
            "message" to mapOf(
                "type" to "string",
                "description" to "固定消息内容（到时直接发送该内容，与 ai_task 二选一）"
            ),
            "ai_task" to mapOf(
                "type" to "string",
                "description" to "AI任务描述（到时由AI根据描述生成消息，与 message 二选一）"
            )
        ),
        "required" to listOf("name", "schedule_value")
    )

    /**
     * SimpleDateFormat keeps mutable state, so each use below is wrapped in synchronized on this
     * instance; it formats in the device's default locale and time zone.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Keys under which the task fields are placed in the work request's input data.
     */
    const val KEY_TASK_MODE = "task_mode"
    const val KEY_TASK_CONTENT = "task_content"
    const val KEY_TASK_NAME = "task_name"
    const val KEY_TASK_ID = "task_id"

    override suspend fun execute(
        arguments: String,
        context: ToolContext
    ): ToolResult = withContext(Dispatchers.IO) {
        try {
            val args = parseToolArguments(arguments)

            // 获取参数
            val taskName = args.getString("name")
                ?: return@withContext ToolResult.fail("name 参数必填（任务名称）")

            val scheduleValue = args.getString("schedule_value")
                ?: return@withContext ToolResult.fail("schedule_value 参数必填（延迟时间，如 +5s/+10m/+1h/+1d）")

            val message = args.getString("message")
            val aiTask = args.getString("ai_task")

            // 验证参数
            if (message.isNullOrBlank() && aiTask.isNullOrBlank()) {
                return@withContext ToolResult.fail("必须提供 message（固定消息）或 ai_task（AI任务）之一")
            }

            if (!message.isNullOrBlank() && !aiTask.isNullOrBlank()) {
                return@withContext ToolResult.fail("message 和 ai_task 只能提供其中一个")
            }

            // 解析时间
            val delaySeconds = parseRelativeTime(scheduleValue)
                ?: return@withContext ToolResult.fail("""无效的 schedule_value: $scheduleValue
支持格式：+5s（5秒）、+10m（10分钟）、+1h（1小时）、+1d（1天）""")

            // parseRelativeTime accepts "+0s" and returns 0, so this rejects zero delays.
            if (delaySeconds < 1) {
                return@withContext ToolResult.fail("延迟时间必须 >= 1 秒")
            }

            // 确定任务模式
            val taskMode = if (!message.isNullOrBlank()) TaskMode.MESSAGE else TaskMode.AI_TASK
            // The checks above leave exactly one of message and aiTask non-blank, so the chosen
            // one is non-null here.
            val taskContent = if (taskMode == TaskMode.MESSAGE) message!! else aiTask!!

            // 生成任务ID
            val taskId = UUID.randomUUID().toString()
            // The random UUID makes each work name distinct, so the REPLACE policy below does not
            // overwrite another scheduled task.
            val workName = "solme_sched_${context.conversationId}_$taskId"

            // Example: "+10m" gives 600 seconds, then 600000 ms, and scheduleTime is now plus
            // that; it is stored as triggerAt and shown in the result.
            val delayMs = delaySeconds * 1000
            val nowMs = System.currentTimeMillis()
            val scheduleTime = nowMs + delayMs

            // 确保 ProactiveWorker 启用
            val config = DataStore.getProactiveConfig(context.appContext, context.conversationId)
            // The config is written only when it is disabled, and only its enabled flag changes.
            if (!config.enabled) {
                val newConfig = config.copy(enabled = true)
                DataStore.saveProactiveConfig(context.appContext, newConfig)
            }

            // 创建工作请求数据
            val inputData = workDataOf(
                "force_generate" to true,
                "target_conversation_id" to context.conversationId,
                KEY_TASK_MODE to taskMode.name,
                KEY_TASK_CONTENT to taskContent,
                KEY_TASK_NAME to taskName,
                KEY_TASK_ID to taskId
            )

            // 创建一次性工作请求
            val workRequest = OneTimeWorkRequestBuilder<ProactiveWorker>()
                .setInputData(inputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build()

            // 调度任务
            WorkManager.getInstance(context.appContext)
                .enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, workRequest)

            // 保存任务记录
            val task = ScheduledTask(
                id = taskId,
                workName = workName,
                conversationId = context.conversationId,
                name = taskName,
                taskMode = taskMode,
                content = taskContent,
                delaySeconds = delaySeconds,
                triggerAt = scheduleTime,
                createdAt = nowMs,
                status = TaskStatus.WAITING
            )
            SchedulerStore.addTask(context.appContext, task)

            // 格式化返回
            val formattedTime = synchronized(timeFormat) { timeFormat.format(Date(scheduleTime)) }
            val modeDesc = if (taskMode == TaskMode.MESSAGE) "固定消息" else "AI任务"
            // Long content is cut to its first 50 characters followed by "...".
            val contentPreview = if (taskContent.length > 50) "${taskContent.take(50)}..." else taskContent

            ToolResult.success("""✅ 定时任务创建成功

📋 任务ID: $taskId
📝 名称: $taskName
⚙️ 模式: $modeDesc
⏰ 触发时间: $formattedTime（${formatDelayDesc(delaySeconds)}后）
💬 内容: $contentPreview
        """.trimIndent())
        } catch (e: Exception) {
            // Falls back to the exception's toString when it has no message.
            ToolResult.fail("创建定时任务失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * 解析相对时间格式
     * +5s -> 5秒
     * +10m -> 10分钟
     * +1h -> 1小时
     * +1d -> 1天
     */
    private fun parseRelativeTime(value: String): Long? {
        val trimmed = value.trim()
        if (!trimmed.startsWith("+")) return null

        // The number must be plain digits followed by one unit letter, with nothing else; "+1.5h",
        // "+5 m" and "+5M" all yield null.
        val regex = "^\\+(\\d+)([smhd])$".toRegex()
        val match = regex.find(trimmed) ?: return null

        // A digit run too large for a Long makes toLongOrNull return null, so such input is
        // reported as invalid.
        val number = match.groupValues[1].toLongOrNull() ?: return null
        val unit = match.groupValues[2]

        // The regex admits only s, m, h and d, so the else branch is there only to make the when
        // exhaustive; "+2h" gives 7200.
        return when (unit) {
            "s" -> number
            "m" -> number * 60
            "h" -> number * 3600
            "d" -> number * 86400
            else -> null
        }
    }

    /**
     * 格式化延迟时间描述
     */
    private fun formatDelayDesc(seconds: Long): String {
        // Integer division truncates toward the lower unit count: 90 seconds shows as "1 分钟", and
        // 5400 seconds shows as "1 小时".
        return when {
            seconds < 60 -> "$seconds 秒"
            seconds < 3600 -> "${seconds / 60} 分钟"
            seconds < 86400 -> "${seconds / 3600} 小时"
            else -> "${seconds / 86400} 天"
        }
    }
}
