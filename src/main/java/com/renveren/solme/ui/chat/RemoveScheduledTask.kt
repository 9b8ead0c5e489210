/*
 * Deletes the task from SchedulerStore by id. Unlike the cancel path, this function itself calls
 * no WorkManager cancel and writes no history.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.agent.tools.ScheduledTask
import com.renveren.solme.agent.tools.SchedulerStore

internal suspend fun removeScheduledTask(context: Context, task: ScheduledTask) {
    SchedulerStore.removeTask(context, task.id)
}
