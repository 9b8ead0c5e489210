/*
 * Fetches the stored tasks for one conversation directly from SchedulerStore, without filtering or
 * sorting them here.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.agent.tools.ScheduledTask
import com.renveren.solme.agent.tools.SchedulerStore

internal suspend fun listSchedulerTasks(
    context: Context,
    conversationId: String,
): List<ScheduledTask> = SchedulerStore.listTasks(context, conversationId)
