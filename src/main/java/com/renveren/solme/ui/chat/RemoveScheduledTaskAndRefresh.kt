/*
 * Removes the task on the IO dispatcher, then increments refreshKey on the caller's context so
 * state readers reload. If the removal throws, no refresh happens.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.renveren.solme.agent.tools.ScheduledTask

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeScheduledTaskAndRefresh(
    context: Context,
    task: ScheduledTask,
    refreshKey: MutableIntState,
) {
    withContext(Dispatchers.IO) {
        removeScheduledTask(context, task)
    }
    refreshKey.intValue += 1
}
