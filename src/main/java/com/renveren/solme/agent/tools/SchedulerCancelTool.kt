/*
 * Cancels one waiting scheduled task for the agent and reports what was cancelled. execute parses
 * the arguments and loads the task from SchedulerStore. It rejects the task if it is missing,
 * belongs to another conversation or is no longer WAITING. Only after these checks does it cancel
 * the unique WorkManager work named by the task's workName. It then marks the stored record
 * CANCELLED with the current time, so the record is kept.
 */
package com.renveren.solme.agent.tools

import androidx.work.WorkManager
import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolResult
import com.renveren.solme.agent.getString
import com.renveren.solme.agent.parseToolArguments
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 取消定时任务工具。
 *
 * 取消后状态标记为"已取消"，而非真正删除，以便保留历史记录。
 */
object SchedulerCancelTool : Tool {
    override val name: String = "scheduler_cancel"

    override val description: String = """
取消一个定时任务。

参数：
- task_id: 要取消的任务ID（可从 scheduler_list 获取）

取消后任务会被标记为"已取消"状态，保留在历史记录中。
""".trim()

    override val parameters: Map<String, Any> = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "task_id" to mapOf(
                "type" to "string",
                "description" to "要取消的任务ID（可从 scheduler_list 获取）"
            )
        ),
        "required" to listOf("task_id")
    )

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    /**
     * Runs on the IO dispatcher because store reads and WorkManager calls may block; exceptions
     * thrown inside are turned into a fail result by the catch below.
     */
    override suspend fun execute(arguments: String, context: ToolContext): ToolResult = withContext(Dispatchers.IO) {
        try {
            val args = parseToolArguments(arguments)
            val taskId = args.getString("task_id")

            if (taskId == null) {
                return@withContext ToolResult.fail("task_id 参数必填")
            }

            val task = SchedulerStore.getTask(context.appContext, taskId)

            if (task == null) {
                return@withContext ToolResult.fail("任务不存在: $taskId")
            }

            // 检查是否属于当前对话
            if (task.conversationId != context.conversationId) {
                return@withContext ToolResult.fail("任务 $taskId 不属于当前对话")
            }

            // 只能取消等待中的任务
            if (task.status != TaskStatus.WAITING) {
                return@withContext ToolResult.fail(
                    "任务 $taskId 当前状态为 ${task.status}，无法取消（只有等待中的任务才能取消）"
                )
            }

            // 取消 WorkManager 任务
            val workManager = WorkManager.getInstance(context.appContext)
            // Cancellation is keyed by the task's workName, so it reaches only work that was
            // enqueued under that same unique name.
            workManager.cancelUniqueWork(task.workName)

            // 标记为已取消
            val now = System.currentTimeMillis()
            SchedulerStore.updateTaskStatus(context.appContext, taskId, TaskStatus.CANCELLED, now)

            val modeText = if (task.taskMode == TaskMode.MESSAGE) "固定消息" else "AI任务"
            // A 60-character content becomes its first 50 characters plus "..."; content of 50
            // characters or fewer is shown unchanged.
            val contentPreview = task.content.take(50).let { if (task.content.length > 50) "$it..." else it }

            return@withContext ToolResult.success(
                buildString {
                    appendLine("✅ 定时任务已取消")
                    appendLine("")
                    appendLine("📋 任务ID: $taskId")
                    appendLine("📝 名称: ${task.name}")
                    appendLine("⚙️ 模式: $modeText")
                    // triggerAt is formatted as epoch milliseconds; the lock guards the single
                    // shared SimpleDateFormat, which is not safe for concurrent use.
                    appendLine("⏰ 原定触发: ${synchronized(timeFormat) { timeFormat.format(Date(task.triggerAt)) }}")
                    append("💬 内容: $contentPreview")
                }
            )
        } catch (e: Exception) {
            // Falls back to toString when the exception has no message, so the reply still names
            // the error type.
            return@withContext ToolResult.fail("取消定时任务失败: ${e.message ?: e.toString()}")
        }
    }
}
