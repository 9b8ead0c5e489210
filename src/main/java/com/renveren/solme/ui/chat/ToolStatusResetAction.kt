package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolStatusConfig

// dependencies
// - ToolStatusConfig: com.renveren.solme.agent
// - Tool: com.renveren.solme.agent
internal class ToolStatusResetAction(
    private val context: Context,
    private val conversationId: String,
    private val tool: Tool,
    private val refreshKey: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Resets by storing null as the custom status text for this conversation and tool name.
        ToolStatusConfig.setCustomStatusText(context, conversationId, tool.name, null)
        // bump the key so the sheet reads the config again
        refreshKey.intValue = refreshKey.intValue + 1
    }
}
