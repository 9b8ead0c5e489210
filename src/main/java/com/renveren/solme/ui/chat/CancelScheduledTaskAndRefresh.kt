/*
 * Runs the cancellation on the IO dispatcher, then bumps refreshKey back on the caller's context
 * so readers of that state reload. If the cancellation throws, the counter is not incremented.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.renveren.solme.agent.tools.ScheduledTask

import java.text.SimpleDateFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun cancelScheduledTaskAndRefresh(
    context: Context,
    conversationId: String,
    task: ScheduledTask,
    timeFormat: SimpleDateFormat,
    refreshKey: MutableIntState,
) {
    withContext(Dispatchers.IO) {
        cancelScheduledTask(context, conversationId, task, timeFormat)
    }
    refreshKey.intValue += 1
}
