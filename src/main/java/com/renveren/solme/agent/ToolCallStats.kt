/*
 * Turns a flat history of tool calls into per-category statistics and short readable summaries for
 * display. computeToolCallStats groups calls by ToolCategory, drops running calls, counts
 * successes and failures, and builds a ToolCallDetail for each finished call. Each detail's
 * argument and result text comes from the private summarize helpers, and scheduler_create calls
 * also get fields from the matching scheduler task. buildStatsSummaryText then joins one localized
 * phrase per category. Helpers use string resources when given a Context and fall back to
 * hard-coded Chinese text when it is null.
 */
package com.renveren.solme.agent

import android.content.Context
import com.renveren.solme.R
import com.renveren.solme.agent.tools.ScheduledTask
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Created on first use and reused by every extractJsonValue call.
 */
private val statsGson: Gson by lazy { Gson() }

/**
 * 按工具类别聚合全局工具调用历史，生成统计信息。
 * @param history 全局工具调用历史
 * @param schedulerTasks 调度器任务列表（用于为 scheduler_create 补充结构化详情）
 * @param context 可选 Context，用于本地化工具摘要硬编码字符串
 * @return 各工具类别的统计列表，无调用的类别省略
 */
fun computeToolCallStats(
    history: List<ToolCallInfo>,
    schedulerTasks: List<ScheduledTask> = emptyList(),
    context: Context? = null
): List<ToolCallStat> {
    // Indexes tasks by id so each scheduler_create lookup is a map hit; if ids repeat, the last
    // task in the list wins.
    val taskById = schedulerTasks.associateBy { it.id }
    // Output follows enum declaration order, not history order; a category with no calls yields
    // null and mapNotNull drops it.
    return ToolCategory.entries.mapNotNull { category ->
        val calls = history.filter { ToolCategory.fromToolName(it.toolName) == category }
        if (calls.isEmpty()) return@mapNotNull null
        // Running calls are left out of the counts and details. A category whose calls are all
        // running is still emitted, with zero finished calls and no details. Statuses other than
        // SUCCESS or FAILED count as finished but as neither success nor failure.
        val completed = calls.filter { it.status != ToolCallStatus.RUNNING }
        val success = completed.count { it.status == ToolCallStatus.SUCCESS }
        val failed = completed.count { it.status == ToolCallStatus.FAILED }
        // Only scheduler_create gets extras; for other tools every task field stays null.
        val details = completed.map { call ->
            val extra = when (call.toolName) {
                "scheduler_create" -> extractSchedulerCreateExtras(call, taskById)
                else -> null
            }
            ToolCallDetail(
                toolName = call.toolName,
                status = call.status,
                argumentsSummary = summarizeArguments(call.toolName, call.arguments, context),
                resultSummary = summarizeResult(call.toolName, call.result, context),
                taskId = extra?.taskId,
                triggerAt = extra?.triggerAt,
                taskName = extra?.taskName,
                taskMode = extra?.taskMode,
                taskContent = extra?.taskContent,
                scheduleValue = extra?.scheduleValue,
                rawArguments = call.arguments,
                rawResult = call.result
            )
        }
        // The recorded count is the number of finished calls, not all calls in the category.
        ToolCallStat(category, completed.size, success, failed, details)
    }
}

/**
 * 生成工具调用统计的摘要文案。
 */
fun buildStatsSummaryText(context: Context, stats: List<ToolCallStat>): String? {
    // Null, not an empty string, means there is nothing to summarize.
    if (stats.isEmpty()) return null
    // Phrases are separated by a spaced middle dot, so two categories read "A · B".
    return stats.joinToString(" \u00b7 ") { stat ->
        val label = context.getString(stat.category.displayNameRes())
        when (stat.category) {
            ToolCategory.WEB -> context.getString(R.string.tool_stats_turns, label, stat.turns)
            // Prefers the number of successful scheduler_create calls. Three finished scheduler
            // calls with one successful create give the created phrase with 1; only list or cancel
            // calls fall back to the count of finished calls.
            ToolCategory.SCHEDULER -> {
                val createCount = stat.details.count {
                    it.toolName == "scheduler_create" && it.status == ToolCallStatus.SUCCESS
                }
                if (createCount > 0) context.getString(R.string.tool_stats_created, label, createCount)
                else context.getString(R.string.tool_stats_turns, label, stat.turns)
            }
            ToolCategory.MEMORY -> context.getString(R.string.tool_stats_turns, label, stat.turns)
            ToolCategory.USAGE -> context.getString(R.string.tool_stats_turns, label, stat.turns)
            // Counts successful calls of any tool in the category; the sticker phrase is not given
            // the label.
            ToolCategory.STICKER -> {
                val sentCount = stat.details.count { it.status == ToolCallStatus.SUCCESS }
                if (sentCount > 0) context.getString(R.string.tool_stats_sticker_sent, sentCount)
                else context.getString(R.string.tool_stats_turns, label, stat.turns)
            }
        }
    }
}

/**
 * 从 JSON 参数中提取用户可读的关键信息，避免展示原始 JSON。
 */
private fun summarizeArguments(toolName: String, arguments: String, ctx: Context?): String {
    // extractJsonValue already swallows parse errors, so this catch covers failures while
    // formatting the text.
    return try {
        when (toolName) {
            "web_search" -> {
                // A missing key gives null, which shows as "null" in both the resource and the
                // fallback text.
                val query = extractJsonValue(arguments, "query")
                ctx?.getString(R.string.tool_args_web_search, query) ?: "搜索: $query"
            }
            "web_fetch" -> {
                val url = extractJsonValue(arguments, "url")
                ctx?.getString(R.string.tool_args_web_fetch, url) ?: "抓取: $url"
            }
            "memory_search" -> {
                val query = extractJsonValue(arguments, "query")
                ctx?.getString(R.string.tool_args_memory_search, query) ?: "检索: $query"
            }
            "memory_get" -> {
                val filePath = extractJsonValue(arguments, "file_path")
                ctx?.getString(R.string.tool_args_memory_get, filePath) ?: "读取: $filePath"
            }
            "scheduler_create" -> {
                val name = extractJsonValue(arguments, "name") ?: ""
                val scheduleValue = extractJsonValue(arguments, "schedule_value") ?: ""
                val message = extractJsonValue(arguments, "message")
                    ?: extractJsonValue(arguments, "ai_task") ?: ""
                // A 50-character message becomes its first 40 characters plus "...", while a
                // 40-character message is left unchanged.
                val contentPreview = message.take(40).let { if (message.length > 40) "$it..." else it }
                ctx?.getString(R.string.tool_args_scheduler_create, name, scheduleValue, contentPreview)
                    ?: "定时任务: $name（+$scheduleValue）- $contentPreview"
            }
            "scheduler_cancel" -> {
                val taskId = extractJsonValue(arguments, "task_id")
                // Shows only the first 8 characters of the id; the resource path gets "" for a
                // missing id, while the fallback prints "null".
                ctx?.getString(R.string.tool_args_scheduler_cancel, taskId?.take(8) ?: "") ?: "取消任务: ${taskId?.take(8)}"
            }
            "scheduler_list" -> {
                val status = extractJsonValue(arguments, "status")
                // The status-specific text is used only when the status key is present and not
                // blank.
                if (status != null) ctx?.getString(R.string.tool_args_scheduler_list_with_status, status) ?: "列出定时任务（$status）"
                else ctx?.getString(R.string.tool_args_scheduler_list) ?: "列出定时任务"
            }
            "get_app_usage" -> {
                ctx?.getString(R.string.tool_args_app_usage) ?: "查询今日使用情况"
            }
            "send_sticker" -> {
                val name = extractJsonValue(arguments, "name")
                ctx?.getString(R.string.tool_args_send_sticker, name) ?: "表情: $name"
            }
            else -> arguments.take(60)
        }
    } catch (_: Exception) {
        arguments.take(60)
    }
}

/**
 * 提取工具执行结果的关键信息，过滤掉原始 JSON 等技术细节。
 */
private fun summarizeResult(toolName: String, result: String?, ctx: Context?): String {
    // Null or blank results give an empty summary, so the helpers below always receive non-blank
    // text.
    if (result.isNullOrBlank()) return ""
    return when (toolName) {
        "web_search" -> summarizeWebSearchResult(result, ctx)
        "web_fetch" -> summarizeWebFetchResult(result, ctx)
        "memory_search" -> summarizeMemorySearchResult(result, ctx)
        "memory_get" -> summarizeMemoryGetResult(result)
        "scheduler_create" -> {
            val taskId = extractTaskIdFromResult(result)
            if (taskId != null) ctx?.getString(R.string.tool_result_scheduler_created, taskId.take(8)) ?: "任务已创建（ID: ${taskId.take(8)}）"
            else result.take(60).replace("\n", " ")
        }
        "scheduler_cancel" -> {
            val taskId = extractTaskIdFromResult(result)
            if (taskId != null) ctx?.getString(R.string.tool_result_scheduler_cancelled, taskId.take(8)) ?: "任务已取消（ID: ${taskId.take(8)}）"
            else result.take(60).replace("\n", " ")
        }
        "scheduler_list" -> {
            val firstLine = result.lineSequence().firstOrNull()
            firstLine?.take(80) ?: result.take(80).replace("\n", " ")
        }
        "get_app_usage" -> {
            // The usage tool's reply is classified by the prefix of its first line.
            val firstLine = result.lineSequence().firstOrNull() ?: result.take(150)
            when {
                firstLine.startsWith("用户今日") -> {
                    // Counts the items after the full-width colon, split on ", " with blank parts
                    // ignored. For example "用户今日…：A, B, C" gives 3, and a line without that colon
                    // gives 0.
                    val count = firstLine.substringAfter("：", "")
                        .split(", ").count { it.isNotBlank() }
                    ctx?.getString(R.string.tool_result_usage_count, count) ?: "获取到 $count 个应用的使用情况"
                }
                firstLine.startsWith("今日暂无") -> ctx?.getString(R.string.tool_result_usage_empty) ?: "今日暂无使用记录"
                firstLine.startsWith("用户尚未") -> ctx?.getString(R.string.tool_result_usage_no_permission) ?: "未授权使用情况访问权限"
                firstLine.startsWith("用户已关闭") -> ctx?.getString(R.string.tool_result_usage_disabled) ?: "使用情况查询已关闭"
                else -> firstLine.take(80)
            }
        }
        "send_sticker" -> {
            // A leading check mark marks a successful send.
            if (result.startsWith("✅")) ctx?.getString(R.string.tool_result_sticker_sent) ?: "表情已发送"
            else result.take(60).replace("\n", " ")
        }
        else -> result.take(150).replace("\n", " ")
    }
}

private fun summarizeWebSearchResult(result: String, ctx: Context?): String {
    val firstLine = result.lineSequence().firstOrNull()
        ?: return result.take(150).replace("\n", " ")
    // "Found 5 results" yields "5". The second pattern is only used when the first fails, and its
    // count is shown only if the line still starts with "Found".
    val countMatch = Regex("Found\\s+(\\d+)\\s+results").find(firstLine)
        ?: Regex("(\\d+)\\s+results?\\s+for").find(firstLine)
    return when {
        firstLine.startsWith("Found") && countMatch != null ->
            ctx?.getString(R.string.tool_result_search_found, countMatch.groupValues[1])
                ?: "找到 ${countMatch.groupValues[1]} 条结果"
        // Any other first line is shown cut to 80 characters.
        firstLine.startsWith("No") -> ctx?.getString(R.string.tool_result_search_none) ?: "无搜索结果"
        else -> firstLine.take(80)
    }
}

private fun summarizeWebFetchResult(result: String, ctx: Context?): String {
    // The length covers the whole result, including heading lines and whitespace.
    val totalChars = result.length
    // Skips blank lines and lines starting with "#". For "# Title\n\nHello world" the preview is
    // "Hello world" and the length is 20.
    val firstContentLine = result.lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotBlank() && !it.startsWith("#") }
        ?.take(80)
    return if (firstContentLine != null) {
        ctx?.getString(R.string.tool_result_fetch_chars, totalChars, firstContentLine)
            ?: "已抓取（${totalChars}字符）：$firstContentLine"
    } else {
        ctx?.getString(R.string.tool_result_fetch_empty) ?: "抓取结果为空"
    }
}

private fun summarizeMemorySearchResult(result: String, ctx: Context?): String {
    val firstLine = result.lineSequence().firstOrNull()
        ?: return result.take(150).replace("\n", " ")
    // "Found 3 relevant memories" yields "3". Unlike web search there is no prefix check, so the
    // phrase may appear anywhere in the first line.
    val countMatch = Regex("Found\\s+(\\d+)\\s+relevant\\s+memories").find(firstLine)
    return when {
        countMatch != null -> ctx?.getString(R.string.tool_result_memory_found, countMatch.groupValues[1])
            ?: "找到 ${countMatch.groupValues[1]} 条记忆"
        firstLine.startsWith("No") -> ctx?.getString(R.string.tool_result_memory_none) ?: "无相关记忆"
        else -> firstLine.take(80)
    }
}

private fun summarizeMemoryGetResult(result: String): String {
    // Reads only the first two lines. "File: a.md\nLines: 1-20\n…" becomes "File: a.md · Lines:
    // 1-20", and a missing Lines line leaves just the File line.
    val meta = result.lineSequence().take(2).toList()
    return when {
        meta.isEmpty() -> result.take(150).replace("\n", " ")
        meta.getOrNull(0)?.startsWith("File:") == true -> {
            val filePart = meta.getOrNull(0)?.takeIf { it.startsWith("File:") }
            val linesPart = meta.getOrNull(1)?.takeIf { it.startsWith("Lines:") }
            if (filePart != null && linesPart != null) "$filePart · $linesPart"
            else if (filePart != null) filePart
            else meta[0].take(80)
        }
        else -> meta[0].take(80)
    }
}

private fun extractTaskIdFromResult(result: String): String? {
    // 匹配 "任务ID: xxx" 或 "Task ID: xxx"
    val regex = Regex("(?:任务ID|Task ID)[:：]\\s*([a-fA-F0-9\\-]+)")
    // Only the first match is used. Matching stops at the first character that is not a hex digit
    // or hyphen, and the colon may be ASCII or full-width.
    return regex.find(result)?.groupValues?.get(1)
}

/**
 * Optional scheduler fields for one call; each is null when neither the task nor the arguments
 * supply it.
 */
private data class SchedulerCreateExtras(
    val taskId: String?,
    val triggerAt: Long?,
    val taskName: String?,
    val taskMode: String?,
    val taskContent: String?,
    val scheduleValue: String?,
)

/**
 * 为 scheduler_create 调用补充结构化信息，优先从实际创建的任务中提取。
 */
private fun extractSchedulerCreateExtras(
    call: ToolCallInfo,
    taskById: Map<String, ScheduledTask>
): SchedulerCreateExtras {
    val arguments = call.arguments
    val result = call.result
    /**
     * A null result becomes empty, so no id is found and every task-based field stays null.
     */
    val resultText = result ?: ""
    val name = extractJsonValue(arguments, "name")
    val scheduleValue = extractJsonValue(arguments, "schedule_value")
    val message = extractJsonValue(arguments, "message")
    val aiTask = extractJsonValue(arguments, "ai_task")

    val taskId = extractTaskIdFromResult(resultText)
    /**
     * A task is found only when an id was parsed and that id is in the given task list.
     */
    val task: ScheduledTask? = taskId?.let { taskById[it] }

    val triggerAt = task?.triggerAt
    /**
     * The mode comes from the real task when one is found. Otherwise it is inferred from the
     * arguments, with message taking precedence over ai_task.
     */
    val taskMode = task?.taskMode?.name ?: when {
        message != null -> "MESSAGE"
        aiTask != null -> "AI_TASK"
        else -> null
    }
    /**
     * Content uses the same precedence: stored task content, then message, then ai_task.
     */
    val taskContent = task?.content ?: message ?: aiTask

    return SchedulerCreateExtras(taskId, triggerAt, name, taskMode, taskContent, scheduleValue)
}

private fun extractJsonValue(json: String, key: String): String? {
    // Blank input returns null without parsing.
    if (json.isBlank()) return null
    return try {
        // Input that is not a JSON object, or is malformed, throws; the catch turns that into
        // null.
        val type = object : TypeToken<Map<String, Any?>>() {}.type
        // Blank strings count as missing. Other values use toString, and Gson reads plain JSON
        // numbers into such a map as doubles, so 5 becomes "5.0".
        statsGson.fromJson<Map<String, Any?>>(json, type)?.get(key)?.let { value ->
            when (value) {
                is String -> value.ifBlank { null }
                else -> value.toString()
            }
        }
    } catch (_: Exception) {
        null
    }
}
