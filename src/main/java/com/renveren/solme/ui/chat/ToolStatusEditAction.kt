/*
 * A no-argument action that marks the bound tool as the one being edited by storing its name in
 * shared Compose state.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState
import com.renveren.solme.agent.Tool

// dependencies
// - Tool: com.renveren.solme.agent
internal class ToolStatusEditAction(
    private val tool: Tool,
    private val editingTool: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        editingTool.value = tool.name
    }
}
