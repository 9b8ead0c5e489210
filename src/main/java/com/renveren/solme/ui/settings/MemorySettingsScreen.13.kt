package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.components.SolmeTextField
import java.io.File

/** 显示重建进度 */
@Composable
private fun MemorySearchProgress(progress: RebuildProgress) {
	Column(
		modifier = Modifier.fillMaxWidth(),
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		// A total of 0 would divide by zero, so it shows an empty ring instead; 3 of 12 gives
		// 0.25.
		val fraction = if (progress.total > 0) progress.current.toFloat() / progress.total else 0f
		CircularProgressIndicator(
			progress = { fraction },
		)
		Spacer(modifier = Modifier.height(16.dp))
		Text(
			text = stringResource(
				R.string.memory_rebuild_progress,
				progress.phase,
				progress.current,
				progress.total,
			),
		)
		Spacer(modifier = Modifier.height(8.dp))
		Text(
			text = stringResource(R.string.memory_rebuild_warning),
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
		)
	}
}

/** 将秒格式化为人类可读的时间（秒/分钟/小时） */
private fun formatInterval(context: android.content.Context, seconds: Long): String = when {
	seconds < 60 -> context.getString(R.string.memory_seconds_value, seconds)
	// Integer division truncates: 119 seconds shows as 1 minute, 7199 as 1 hour.
	seconds < 3600 -> context.getString(R.string.memory_minutes_value, seconds / 60)
	else -> context.getString(R.string.memory_hours_value, seconds / 3600)
}

/** 解析对话对应的 workspace 路径：优先 TA 的工作区文件夹，其次对话标题，最后对话 ID */
private fun resolveWorkspaceDir(context: android.content.Context, conversationId: String): File {
	val conv = DataStore.getConversationById(context, conversationId)
	val ta = conv?.taId?.let { DataStore.getTAById(context, it) }
	// Blank names are skipped; with no conversation found, the raw ID names the folder.
	val folderName = ta?.workspaceFolder?.takeIf { it.isNotBlank() }
		?: conv?.title?.takeIf { it.isNotBlank() }
		?: conversationId
	return WorkspaceManager.getTAFolder(context, folderName)
}

/** 数字输入对话框 */
@Composable
private fun NumberInputDialog(
	title: String,
	initialValue: Int,
	supportingText: String = "",
	onDismiss: () -> Unit,
	onConfirm: (Int) -> Unit,
) {
	// Keyed on nothing, so a later change to initialValue does not reset text already shown.
	var inputText by remember { mutableStateOf(initialValue.toString()) }

	AlertDialog(
		onDismissRequest = onDismiss,
		title = { Text(title) },
		text = {
			Column {
				SolmeTextField(
					value = inputText,
					onValueChange = { newValue ->
						inputText = newValue.filter { c -> c.isDigit() }
					},
					label = { Text(stringResource(R.string.memory_number_input_placeholder)) },
					modifier = Modifier.fillMaxWidth(),
					singleLine = true,
				)
				// A blank text also drops the spacer, so no empty gap remains.
				if (supportingText.isNotBlank()) {
					Spacer(modifier = Modifier.height(8.dp))
					Text(supportingText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
				}
			}
		},
		confirmButton = {
			TextButton(onClick = { onConfirm(inputText.toIntOrNull() ?: 0) }) { Text(stringResource(R.string.memory_save)) }
		},
		dismissButton = {
			TextButton(onClick = onDismiss) { Text(stringResource(R.string.memory_cancel)) }
		},
	)
}
