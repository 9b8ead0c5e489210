/*
 * Renders one tool's row in the tool-status lazy list as a lightly tinted card. It reads the
 * tool's visibility flag and custom status text from ToolStatusConfig for the current
 * conversation, chooses the preview text, and passes everything to ToolStatusCardContent. Both
 * reads are remembered against refreshKey's int value and conversationId, so incrementing
 * refreshKey forces them to be read again.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolStatusConfig

/** Renders a single tool-status config card in the tool-status LazyList. */
class ToolStatusItem(
    private val items: List<Tool>,
    private val conversationId: String,
    private val defaultTexts: Map<String, ToolStatusConfig.StatusTextRes>,
    private val refreshKey: MutableIntState,
    private val context: Context,
    private val onTestTool: (String) -> Unit,
    private val editingTool: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val tool = items[index]
        // Cached across recompositions and re-read only when refreshKey's value or conversationId
        // changes.
        val statusVisible = remember(refreshKey.intValue, conversationId) {
            ToolStatusConfig.isToolStatusVisible(context, conversationId, tool.name)
        }
        val defaultRes = defaultTexts[tool.name]
        val customText = remember(refreshKey.intValue, conversationId) {
            ToolStatusConfig.getCustomStatusText(context, conversationId, tool.name)
        }
        // Fallback chain: custom running text, then the default resource for this tool name, then
        // chat_no_text. For example, a tool with no custom config and no entry in defaultTexts
        // shows the chat_no_text string.
        val displayRunning = customText?.running ?: defaultRes?.let { stringResource(it.running) } ?: stringResource(R.string.chat_no_text)
        val hasCustomText = customText != null
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            )
        ) {
            // Receives the same refreshKey, and a change to its value re-runs the remembered reads
            // above.
            ToolStatusCardContent(
                visible = statusVisible,
                context = context,
                conversationId = conversationId,
                tool = tool,
                previewText = displayRunning,
                isCustom = hasCustomText,
                refreshKey = refreshKey,
                onTestTool = onTestTool,
                editingTool = editingTool,
            ).invoke(this)
        }
    }
}
