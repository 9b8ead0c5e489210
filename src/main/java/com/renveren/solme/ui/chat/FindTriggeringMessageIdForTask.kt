package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.agent.ToolCallHistoryStore

/**
 * The message that triggered the scheduler_create call which made this task: the history entry
 * whose result names the task id. Null when no such entry is kept.
 */
internal fun findTriggeringMessageIdForTask(
    context: Context,
    conversationId: String,
    taskId: String,
): String? = ToolCallHistoryStore.observe(conversationId).value.history
    .lastOrNull { it.toolName == "scheduler_create" && it.result?.contains(taskId) == true }
    ?.triggeringMessageId
