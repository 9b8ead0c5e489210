/*
 * Wraps a task cancellation as a no-argument callback. Each invoke launches a coroutine in the
 * given scope that cancels the captured task and bumps refreshKey, and invoke returns before that
 * work finishes.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.renveren.solme.agent.tools.ScheduledTask

import java.text.SimpleDateFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelTaskAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val task: ScheduledTask,
    private val conversationId: String,
    private val timeFormat: SimpleDateFormat,
    private val refreshKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Every call starts a separate coroutine, so repeated invocations cancel the same task
        // again and append another history entry.
        scope.launch {
            cancelScheduledTaskAndRefresh(
                context = context,
                conversationId = conversationId,
                task = task,
                timeFormat = timeFormat,
                refreshKey = refreshKey,
            )
        }
    }
}
