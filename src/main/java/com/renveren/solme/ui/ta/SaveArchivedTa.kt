/*
 * Marks the ta disabled and, for each of its conversations, cancels waiting scheduled work in
 * WorkManager and records those tasks as cancelled, all on the IO dispatcher. Listeners are
 * notified and onTaUpdated runs only after that whole block finishes.
 */
package com.renveren.solme.ui.ta

import android.content.Context
import androidx.work.WorkManager
import com.renveren.solme.agent.tools.SchedulerStore
import com.renveren.solme.agent.tools.TaskStatus
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// archives the ta and cancels the waiting scheduled tasks of its conversations
suspend fun saveArchivedTa(context: Context, ta: TA, onTaUpdated: () -> Unit) {
    withContext(Dispatchers.IO) {
        DataStore.saveTA(context, ta.copy(disabled = true))
        val conversations = DataStore.getConversationsByTaId(context, ta.id)
        val workManager = WorkManager.getInstance(context)
        // One timestamp is shared by every cancellation in this pass.
        val now = System.currentTimeMillis()
        conversations.forEach { conversation ->
            SchedulerStore.listTasks(context, conversation.id)
                .filter { it.status == TaskStatus.WAITING }
                .forEach { task ->
                    workManager.cancelUniqueWork(task.workName)
                    // Only WAITING tasks reach here; tasks in other states keep their status.
                    SchedulerStore.updateTaskStatus(context, task.id, TaskStatus.CANCELLED, now)
                }
        }
    }
    DataChangeNotifier.notifyConversationChanged()
    onTaUpdated()
}
