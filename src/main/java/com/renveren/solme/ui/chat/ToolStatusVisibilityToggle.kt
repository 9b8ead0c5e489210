package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableIntState
import com.renveren.solme.agent.Tool
import com.renveren.solme.agent.ToolStatusConfig

// dependencies
// - ToolStatusConfig: com.renveren.solme.agent
// - Tool: com.renveren.solme.agent
internal class ToolStatusVisibilityToggle(
    private val context: Context,
    private val conversationId: String,
    private val tool: Tool,
    private val refreshKey: MutableIntState
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        // Saved per conversation and per tool name, so two tools with the same name share one
        // visibility flag.
        ToolStatusConfig.setToolStatusVisible(context, conversationId, tool.name, visible)
        // bump the key so the sheet reads the config again
        refreshKey.intValue = refreshKey.intValue + 1
    }
}
