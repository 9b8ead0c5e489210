/*
 * Cancels one scheduled task and records it in the chat. It stops the task's unique WorkManager
 * job, marks the task CANCELLED in SchedulerStore with the current time, and then appends a
 * successful scheduler_cancel tool call to the conversation's history. That tool call is linked to
 * the message id found for the task.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.work.WorkManager

import com.renveren.solme.R
import com.renveren.solme.agent.ToolCallHistoryStore
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.agent.tools.ScheduledTask
import com.renveren.solme.agent.tools.SchedulerStore
import com.renveren.solme.agent.tools.TaskMode
import com.renveren.solme.agent.tools.TaskStatus

import java.text.SimpleDateFormat
import java.util.Date

internal suspend fun cancelScheduledTask(
    context: Context,
    conversationId: String,
    task: ScheduledTask,
    timeFormat: SimpleDateFormat,
) {
    val wm = WorkManager.getInstance(context)
    // Work queued under this unique name will not run after this.
    wm.cancelUniqueWork(task.workName)

    SchedulerStore.updateTaskStatus(
        context = context,
        taskId = task.id,
        status = TaskStatus.CANCELLED,
        completedAt = System.currentTimeMillis(),
    )

    val toolCallMessageId = findTriggeringMessageIdForTask(context, conversationId, task.id)
    val successMessage = context.getString(
        R.string.tool_scheduler_cancel_result,
        task.id, task.name,
        if (task.taskMode == TaskMode.MESSAGE) context.getString(R.string.tool_task_mode_fixed)
        else context.getString(R.string.tool_task_mode_ai),
        timeFormat.format(Date(task.triggerAt)),
        task.content.take(50) + if (task.content.length > 50) "..." else "",
    )
    ToolCallHistoryStore.append(
        conversationId,
        ToolCallInfo(
            toolName = "scheduler_cancel",
            arguments = """{"task_id":"${task.id}"}""",
            result = successMessage,
            status = ToolCallStatus.SUCCESS,
            triggeringMessageId = toolCallMessageId,
        )
    )
}
