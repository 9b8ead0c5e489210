package com.renveren.solme.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.agent.ToolCallStatus
import com.renveren.solme.agent.ToolRegistry
import com.renveren.solme.agent.ToolStatusConfig

/**
 * 会话的工具状态设置：每个工具一张卡片（ToolStatusItem），可开关状态气泡、编辑状态文本、
 * 恢复默认文本，以及用空参数测试运行（onTestTool(工具名)，聊天页接 runToolCallTest）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolStatusSheet(conversationId: String, onTestTool: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    LaunchedEffect(Unit) { ToolStatusSheetExpander(sheetState).invoke() }
    val tools = remember { ToolRegistry.getAllTools() }
    val defaultTexts = remember { ToolStatusConfig.getAllDefaultStatusTextRes() }
    // Bumped by the switch, the reset and the edit dialog, so the cards read the config again.
    val refreshKey = remember { mutableIntStateOf(0) }
    // The name of the tool whose texts are being edited; null while no dialog is open.
    val editingTool = remember { mutableStateOf<String?>(null) }
    val overscrollGuard = remember(sheetState) { ExpandedOverscrollGuard(sheetState) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Text(
            "工具状态",
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        Text(
            "开关控制聊天中是否显示该工具的状态气泡",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        val item = ToolStatusItem(tools, conversationId, defaultTexts, refreshKey, context, onTestTool, editingTool)
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = screenHeight * 0.85f)
                .nestedScroll(overscrollGuard)
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            items(count = tools.size, key = { tools[it].name }) { index -> item.invoke(this, index) }
        }
    }

    editingTool.value?.let { toolName ->
        ToolStatusTextEditDialog(conversationId, toolName, editingTool, refreshKey)
    }
}

/**
 * 编辑一个工具的三段状态文本（执行中 / 成功 / 失败）。打开时填入当前显示的文本（自定义的或默认的），
 * 保存后写入 ToolStatusConfig；三段都留空则恢复默认。
 */
@Composable
private fun ToolStatusTextEditDialog(
    conversationId: String,
    toolName: String,
    editingTool: MutableState<String?>,
    refreshKey: MutableIntState,
) {
    val context = LocalContext.current
    val initial = remember(conversationId, toolName) {
        ToolStatusConfig.getCustomStatusText(context, conversationId, toolName)
            ?: ToolStatusConfig.getDefaultStatusTextRes(toolName)?.let {
                ToolStatusConfig.StatusText(context.getString(it.running), context.getString(it.success), context.getString(it.failed))
            }
            ?: ToolStatusConfig.StatusText("", "", "")
    }
    val running = remember(toolName) { mutableStateOf(initial.running) }
    val success = remember(toolName) { mutableStateOf(initial.success) }
    val failed = remember(toolName) { mutableStateOf(initial.failed) }

    AlertDialog(
        onDismissRequest = { editingTool.value = null },
        title = { Text(toolName, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = running.value, onValueChange = { running.value = it }, label = { Text("执行中") }, singleLine = true)
                OutlinedTextField(value = success.value, onValueChange = { success.value = it }, label = { Text("成功") }, singleLine = true)
                OutlinedTextField(value = failed.value, onValueChange = { failed.value = it }, label = { Text("失败") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val text = if (running.value.isBlank() && success.value.isBlank() && failed.value.isBlank()) null
                else ToolStatusConfig.StatusText(running.value, success.value, failed.value)
                ToolStatusConfig.setCustomStatusText(context, conversationId, toolName, text)
                refreshKey.intValue = refreshKey.intValue + 1
                editingTool.value = null
            }) { Text("保存") }
        },
        dismissButton = {
            TextButton(onClick = { editingTool.value = null }) { Text(stringResource(R.string.cancel)) }
        },
    )
}

/**
 * 点开聊天中的工具状态气泡后显示的调用详情：该工具的每次调用（状态、参数、结果）。
 * 结果是编号列表（如联网搜索、任务列表）时按条目显示，否则显示原文。
 */
@Composable
fun ToolStatusDetailPopup(toolName: String, calls: List<ToolCallInfo>, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(toolName, fontSize = 16.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (call in calls) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)),
                    ) {
                        Column(Modifier.padding(10.dp)) {
                            Text(
                                when (call.status) {
                                    ToolCallStatus.RUNNING -> "执行中"
                                    ToolCallStatus.SUCCESS -> "成功"
                                    ToolCallStatus.FAILED -> "失败"
                                },
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                color = if (call.status == ToolCallStatus.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                            )
                            Text("参数：${call.arguments}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            val result = call.result
                            if (!result.isNullOrBlank()) {
                                val items = parseToolResultItems(result)
                                if (items.isEmpty()) {
                                    Text(result, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                                } else {
                                    for (item in items) ToolResultItemView(item)
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

@Composable
private fun ToolResultItemView(item: ToolResultItem) {
    Column(Modifier.padding(top = 6.dp)) {
        item.title?.let { Text(it, fontSize = 12.sp, fontWeight = FontWeight.Medium) }
        for ((key, value) in item.fields) {
            Row {
                Text(key, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(4.dp))
                Text(value, fontSize = 11.sp)
            }
        }
        item.snippet?.let { Text(it, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

private val NUMBERED_LINE = Regex("""^(\d+)\.\s+(.*)$""")
private val FIELD_LINE = Regex("""^\s+([^:：\s][^:：]{0,11})[:：]\s*(.*)$""")

/**
 * Splits a numbered result ("1. title", then indented "Key: value" lines and text lines) into
 * items; any other text gives an empty list.
 */
internal fun parseToolResultItems(text: String): List<ToolResultItem> {
    val items = mutableListOf<ToolResultItem>()
    for (line in text.lines()) {
        val numbered = NUMBERED_LINE.find(line)
        if (numbered != null) {
            items += ToolResultItem(title = numbered.groupValues[2])
            continue
        }
        val last = items.lastOrNull() ?: continue
        if (line.isBlank()) continue
        val field = FIELD_LINE.find(line)
        items[items.size - 1] = if (field != null) {
            last.copy(fields = last.fields + (field.groupValues[1].trim() to field.groupValues[2]))
        } else {
            last.copy(snippet = listOfNotNull(last.snippet, line.trim()).joinToString(" "))
        }
    }
    return items
}
