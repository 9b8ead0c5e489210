package com.renveren.solme.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.agent.tools.ScheduledTask
import com.renveren.solme.agent.tools.TaskStatus
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 会话的定时任务管理：等待中的任务可取消，其余（已完成/过期/取消）可删除。
 * 由聊天页打开，传入会话 id。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchedulerManagerSheet(conversationId: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val refreshKey = remember { mutableIntStateOf(0) }
    val timeFormat = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
    var tasks by remember { mutableStateOf<List<ScheduledTask>>(emptyList()) }
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(conversationId, refreshKey.intValue) {
        tasks = withContext(Dispatchers.IO) { listSchedulerTasks(context, conversationId) }
        now = System.currentTimeMillis()
    }
    val waiting = tasks.filter { it.status == TaskStatus.WAITING }.sortedBy { it.triggerAt }
    val finished = tasks.filter { it.status != TaskStatus.WAITING }.sortedByDescending { it.triggerAt }
    val taskKey: (ScheduledTask) -> Any = { it.id }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            stringResource(R.string.tool_category_scheduler),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        if (tasks.isEmpty()) {
            Text(
                "暂无定时任务",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth().padding(16.dp),
            )
        }
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
            val cancelItem = SchedulerManagerCancelItem(waiting, timeFormat, now, scope, context, conversationId, refreshKey)
            items(
                count = waiting.size,
                key = SchedulerManagerKey(taskKey, waiting),
                contentType = SchedulerManagerContentType(SchedulerManagerDefaultKey, waiting),
            ) { index -> cancelItem.invoke(this, index) }
            val deleteItem = SchedulerManagerDeleteItem(finished, timeFormat, now, scope, context, refreshKey)
            items(
                count = finished.size,
                key = SchedulerManagerKey(taskKey, finished),
                contentType = SchedulerManagerContentType(SchedulerManagerDefaultKey, finished),
            ) { index -> deleteItem.invoke(this, index) }
        }
    }
}
