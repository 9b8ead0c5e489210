/*
 * Renders one scheduled-task row with a cancel button. invoke takes the task at the given index,
 * throwing if the index is outside items, and passes it to SchedulerTaskItem. The click handler is
 * a remembered CancelTaskAction that also carries the shared refreshKey state.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.agent.tools.ScheduledTask
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope

class SchedulerManagerCancelItem(
    private val items: List<ScheduledTask>,
    private val timeFormat: SimpleDateFormat,
    private val now: Long,
    private val scope: CoroutineScope,
    private val context: Context,
    private val conversationId: String,
    private val refreshKey: MutableIntState
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val task = items[index]
        
        SchedulerTaskItem(
            task = task,
            timeFormat = timeFormat,
            now = now,
            actionLabel = stringResource(R.string.cancel),
            actionColor = MaterialTheme.colorScheme.error,
            onAction = remember(scope, context, task, conversationId, timeFormat) {
                // The action is rebuilt only when scope, context, task, conversationId or
                // timeFormat change, so an unchanged row keeps the same handler object across
                // recompositions; refreshKey is passed in but is not one of these keys.
                CancelTaskAction(scope, context, task, conversationId, timeFormat, refreshKey)
            }
        )
    }
}
