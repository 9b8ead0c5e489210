package com.renveren.solme.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.MemoryConfig

/**
 * 数字输入对话框
 */
@Composable
private fun NumberInputDialog(
    title: String,
    value: Int,
    min: Int,
    max: Int,
    onValueChange: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Not keyed on value, so a value that changes while the dialog stays open does not reset the
    // typed text.
    var textValue by remember { mutableStateOf(value.toString()) }

    // Confirm passes the parsed number on without closing the dialog. Blank or non-numeric text
    // becomes 0, and min and max only shape the label text.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = textValue,
                    onValueChange = { textValue = it },
                    label = { Text("${min}-${max} 之间的整数") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val newValue = textValue.toIntOrNull() ?: 0
                onValueChange(newValue)
            }) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        }
    )
}

/**
 * Embedding 配置选择对话框
 *
 * @param configKey 读取当前 Embedding 配置 ID 所用的键
 * @param onConfirm 确定回调
 * @param onConfigSelected 选择配置回调
 * @param onConfigManagement 配置管理回调
 */
@Composable
private fun EmbeddingConfigSelectDialog(
    configKey: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onConfigSelected: (String) -> Unit,
    onConfigManagement: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Both reads happen once while the dialog stays in composition. Picking a row does not change
    // currentConfigId, so the radio marks keep showing the value read on opening.
    val embeddingConfigs = remember { DataStore.getEmbeddingConfigs(context) }
    val currentConfigId = remember { MemoryConfig.getEmbeddingConfigId(context, configKey) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Embedding 配置") },
        text = {
            Column {
                // 配置列表
                embeddingConfigs.forEach { config ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The whole row and its radio button report the same id, so either
                                // tap selects the config.
                                onConfigSelected(config.id)
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = currentConfigId == config.id,
                            onClick = { onConfigSelected(config.id) }
                        )
                        Text(
                            text = config.name,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = 8.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // onConfirm carries no id, so the choice must already have reached the caller
                // through onConfigSelected.
                Text("确定")
            }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左边：配置管理按钮（仅在提供回调时显示）
                if (onConfigManagement != null) {
                    // This shares the dismiss slot with Cancel and sits to its left.
                    TextButton(onClick = onConfigManagement) {
                        Text("Embedding 配置管理")
                    }
                }
                // 右边：取消按钮
                TextButton(onClick = onDismiss) {
                    Text("取消")
                }
            }
        }
    )
}
