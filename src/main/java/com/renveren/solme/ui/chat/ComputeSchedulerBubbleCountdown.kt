/*
 * Turns the nearest still-pending trigger among successful scheduler_create calls into a
 * relative-duration text. It matches the calls' stats against the task list and then formats the
 * time left.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.agent.computeToolCallStats
import com.renveren.solme.agent.tools.ScheduledTask
import com.renveren.solme.agent.tools.TaskStatus
import com.renveren.solme.data.usage.AppUsageTracker

/**
 * scheduler_create 成功气泡的倒计时文本，如“5 分钟后”。
 *
 * 取这组调用中最后一个仍在等待（WAITING）且未到触发时间的任务；找不到时返回 null（气泡只显示状态文本）。
 */
fun computeSchedulerBubbleCountdown(
    calls: List<ToolCallInfo>,
    tasks: List<ScheduledTask>,
    now: Long,
    ctx: Context
): String? {
    // Waiting tasks indexed by id, so a stats detail counts only if its task still exists and
    // still waits.
    val waiting = tasks.filter { it.status == TaskStatus.WAITING }.associateBy { it.id }
    // Of the qualifying trigger times in stats order, the last one after now wins. For example,
    // now = 1 000 000 with times [900 000, 1 300 000] leaves 300 000 ms to format.
    val triggerAt = computeToolCallStats(calls.filter { it.status == ToolCallStatus.SUCCESS }, tasks, ctx)
        .flatMap { it.details }
        .filter { it.toolName == "scheduler_create" && it.taskId != null && waiting.containsKey(it.taskId) }
        .mapNotNull { it.triggerAt }
        .lastOrNull { it > now }
        ?: return null
    return AppUsageTracker.formatDuration(ctx, triggerAt - now) + "后"
}
