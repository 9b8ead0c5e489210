/*
 * Draws one tool's status card for a chat screen. A header shows the tool's name, a one-line
 * preview, an optional "customized" marker and a visibility switch. A footer holds test and edit
 * buttons, plus a delete button for customized tools. The class only stores its inputs, and
 * calling it from a column scope draws the card. The switch and every button get a handler object
 * from a ToolStatus* class, kept with remember so the same handler survives recompositions until
 * its keys change, and the switch's position comes only from visible.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.agent.Tool

// ==================== 组员工具状态卡片 ====================

internal class ToolStatusCardContent(
    private val visible: Boolean,
    private val context: Context,
    private val conversationId: String,
    private val tool: Tool,
    private val previewText: String,
    private val isCustom: Boolean,
    private val refreshKey: MutableIntState,
    private val onTestTool: (String) -> Unit,
    private val editingTool: MutableState<String?>
) {
    /**
     * Called with the caller's ColumnScope and lays the whole card out in its own Column with 12
     * dp padding.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Copies every constructor property into a local of the same name, so the layout and
        // remember blocks below read these locals.
        val visible = this.visible
        val context = this.context
        val conversationId = this.conversationId
        val tool = this.tool
        val previewText = this.previewText
        val isCustom = this.isCustom
        val refreshKey = this.refreshKey
        val onTestTool = this.onTestTool
        val editingTool = this.editingTool
        Column(modifier = Modifier.padding(12.dp)) {
            // 头部
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the switch leaves, which keeps
                // the switch at the right edge; a long preview is cut to one line with an ellipsis
                // instead of pushing the switch away.
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = tool.name,
                        fontWeight = FontWeight.Medium,
                        fontSize = 14.sp
                    )
                    Text(
                        text = previewText,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The customized marker appears only when isCustom is true, the same condition
                    // that adds the delete button in the footer.
                    if (isCustom) {
                        Text(
                            text = stringResource(R.string.chat_customized),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 10.sp,
                        )
                    }
                }

                // 开关
                val toggleTool = remember(context, conversationId, tool) {
                    // Rebuilt only when the context, conversation id or tool changes, otherwise
                    // Switch keeps the same handler object; it is also handed the shared
                    // refreshKey state.
                    ToolStatusVisibilityToggle(context, conversationId, tool, refreshKey)
                }
                // The switch keeps no state of its own: it always shows visible, so a flip shows
                // only once the caller passes a new visible value.
                Switch(
                    checked = visible,
                    onCheckedChange = toggleTool,
                )
            }

            // 底部
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 测试按钮
                val testTool = remember(onTestTool, tool) {
                    // Wraps the onTestTool callback with this tool and is recreated when either
                    // one changes.
                    ToolStatusTestAction(onTestTool, tool)
                }
                OutlinedButton(
                    onClick = testTool,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                ) {
                    Text(stringResource(R.string.tool_test), fontSize = 11.sp)
                }
                // Leaves an 8 dp gap between the outlined test button and the edit text button.
                Spacer(Modifier.width(8.dp))

                // 编辑按钮
                val editTool = remember(tool) {
                    // Keyed on the tool alone; the action receives the editingTool holder, a
                    // MutableState of a nullable String.
                    ToolStatusEditAction(tool, editingTool)
                }
                TextButton(
                    onClick = editTool,
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                ) {
                    Text(stringResource(R.string.tool_edit), fontSize = 11.sp)
                }

                // Only customized tools get this third button. It is labelled delete, but its
                // handler is ToolStatusResetAction, built from the same context, conversation id,
                // tool and refreshKey as the toggle.
                if (isCustom) {
                    val deleteTool = remember(context, conversationId, tool) {
                        ToolStatusResetAction(context, conversationId, tool, refreshKey)
                    }
                    // 自定义工具显示删除按钮
                    TextButton(
                        onClick = deleteTool,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    ) {
                        // Uses the onErrorContainer color so that delete stands out from the test
                        // and edit labels.
                        Text(
                            stringResource(R.string.tool_delete),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}
