/*
 * Wraps task removal as a no-argument callback. Invoke launches a coroutine in scope that removes
 * the task and bumps refreshKey, and it returns at once.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.renveren.solme.agent.tools.ScheduledTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveTaskAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val task: ScheduledTask,
    private val refreshKey: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // A new coroutine is started for each call, so repeated invocations each try to remove the
        // same id.
        scope.launch {
            removeScheduledTaskAndRefresh(
                context = context,
                task = task,
                refreshKey = refreshKey,
            )
        }
    }
}
