package com.renveren.solme.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.agent.tools.ScheduledTask
import com.renveren.solme.agent.tools.TaskMode
import com.renveren.solme.agent.tools.TaskStatus
import com.renveren.solme.data.usage.AppUsageTracker
import java.text.SimpleDateFormat
import java.util.Date

/** 定时任务列表的一行：名称、类型与触发时间、内容，右侧一个操作按钮（取消或删除）。 */
@Composable
fun SchedulerTaskItem(
    task: ScheduledTask,
    timeFormat: SimpleDateFormat,
    now: Long,
    actionLabel: String,
    actionColor: Color,
    onAction: () -> Unit,
) {
    val context = LocalContext.current
    val mode = if (task.taskMode == TaskMode.MESSAGE) stringResource(R.string.tool_task_mode_fixed)
    else stringResource(R.string.tool_task_mode_ai)
    val state = when (task.status) {
        TaskStatus.WAITING ->
            if (task.triggerAt > now) AppUsageTracker.formatDuration(context, task.triggerAt - now) + "后" else "等待中"
        TaskStatus.COMPLETED -> "已完成"
        TaskStatus.EXPIRED -> "已过期"
        TaskStatus.CANCELLED -> "已取消"
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(task.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "$mode · ${timeFormat.format(Date(task.triggerAt))} · $state",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (task.content.isNotBlank()) {
                Text(
                    task.content,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        TextButton(onClick = onAction) { Text(actionLabel, color = actionColor) }
    }
}
