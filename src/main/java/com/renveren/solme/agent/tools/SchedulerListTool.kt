/*
 * Answers the scheduler_list tool call by reading the current conversation's scheduled tasks from
 * SchedulerStore and turning them into one numbered text listing. execute parses the arguments and
 * chooses either the grouped store query or the unfiltered one. It then formats each task with
 * formatTaskStatus and formatDelayDesc, measuring every countdown against a single clock reading.
 * Any exception becomes a failed ToolResult instead of leaving the coroutine.
 */
package com.renveren.solme.agent.tools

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
 * 定时任务列表查询工具
 * 列出当前对话的定时任务
 *
 * 支持 status 参数过滤：
 * - "waiting"：等待中（未到期），按触发时间升序
 * - "history"：已完成 + 已取消 + 已过期的历史任务
 * - 不传：列出当前对话的全部任务
 */
object SchedulerListTool : Tool {

    override val name = "scheduler_list"
    override val description = """
列出当前对话的定时任务。

可选参数：
- status: 过滤状态，支持 "waiting"（等待中）/ "history"（历史，含已完成/已取消/已过期）
  不传则列出所有任务

返回格式：任务ID、名称、模式、触发时间、状态、内容预览
    """.trimIndent()

    /**
     * JSON-schema style description: status is optional and limited to the two group names that
     * SchedulerStore.listTasksByGroup handles.
     */
    override val parameters: Map<String, Any> = mapOf(
        "type" to "object",
        "properties" to mapOf(
            "status" to mapOf(
                "type" to "string",
                "description" to "过滤状态：\"waiting\"（等待中）/ \"history\"（历史）。不传则列出所有",
                "enum" to listOf("waiting", "history")
            )
        ),
        "required" to emptyList<String>()
    )

    /**
     * SimpleDateFormat is not thread-safe, and this shared object serves calls running on the IO
     * pool, so each use below locks on it; output follows the device's default locale and time
     * zone.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    override suspend fun execute(arguments: String, context: ToolContext): ToolResult = withContext(Dispatchers.IO) {
        try {
            val args = parseToolArguments(arguments)
            val statusFilter = args.getString("status")

            // A missing or blank status lists everything; any other non-blank value is passed
            // through, and the store's else branch also returns every task for it.
            val tasks = if (!statusFilter.isNullOrBlank()) {
                SchedulerStore.listTasksByGroup(context.appContext, context.conversationId, statusFilter)
            } else {
                SchedulerStore.listTasks(context.appContext, context.conversationId)
            }

            if (tasks.isEmpty()) {
                // An unrecognised filter gets no qualifier, so the message reads as an empty full
                // list.
                val hint = when (statusFilter) {
                    "waiting" -> "等待中的"
                    "history" -> "历史的"
                    else -> ""
                }
                return@withContext ToolResult.success("📋 暂无${hint}定时任务")
            }

            val now = System.currentTimeMillis()
            val sb = StringBuilder("📋 定时任务列表（共 ${tasks.size} 个）\n")

            tasks.forEachIndexed { index, task ->
                val statusText = formatTaskStatus(task, now)
                val modeText = if (task.taskMode == TaskMode.MESSAGE) "固定消息" else "AI任务"
                // Keeps the first 50 UTF-16 chars: a 60-char content becomes 50 chars plus "...",
                // while content of exactly 50 chars is shown unchanged.
                val preview = task.content.take(50) + if (task.content.length > 50) "..." else ""
                val delayText = formatDelayDesc(task.delaySeconds)

                // The full id is shown, as scheduler_cancel looks tasks up by it.
                sb.append("\n${index + 1}. [${task.id}] ${task.name}\n")
                sb.append("   状态: $statusText\n")
                sb.append("   模式: $modeText\n")
                sb.append("   触发时间: ${synchronized(timeFormat) { timeFormat.format(Date(task.triggerAt)) }}\n")
                sb.append("   延迟: $delayText\n")
                sb.append("   内容: $preview\n")
            }

            ToolResult.success(sb.toString())
        } catch (e: Exception) {
            // Falls back to the exception's string form when it has no message, so the failure
            // text is never just the prefix.
            ToolResult.fail("列出定时任务失败: ${e.message ?: e.toString()}")
        }
    }

    /**
     * 格式化任务状态，区分等待中/已完成/已过期/已取消
     */
    private fun formatTaskStatus(task: ScheduledTask, now: Long): String {
        return when (task.status) {
            TaskStatus.WAITING -> {
                // A task still marked WAITING whose trigger time has passed shows as about to
                // fire, not as a negative countdown.
                val remaining = task.triggerAt - now
                if (remaining > 0) {
                    val remainingSec = remaining / 1000
                    "等待中（剩 ${formatDelayDesc(remainingSec)}）"
                } else {
                    "即将触发"
                }
            }
            TaskStatus.COMPLETED -> "已完成"
            TaskStatus.EXPIRED -> "已过期"
            TaskStatus.CANCELLED -> "已取消"
        }
    }

    /**
     * 将秒数转换为可读的延迟描述
     */
    private fun formatDelayDesc(seconds: Long): String {
        // Integer division truncates to the largest unit that fits: 90 gives "1 分钟", 5400 gives "1
        // 小时", 172800 gives "2 天".
        return when {
            seconds < 60 -> "${seconds} 秒"
            seconds < 3600 -> "${seconds / 60} 分钟"
            seconds < 86400 -> "${seconds / 3600} 小时"
            else -> "${seconds / 86400} 天"
        }
    }
}
