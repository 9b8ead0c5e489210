/*
 * Turns a callback that takes a name into a no-argument action that passes the bound tool's name.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.Tool

// dependencies
// - Tool: com.renveren.solme.agent
internal class ToolStatusTestAction(
    private val onTestTool: (String) -> Unit,
    private val tool: Tool
) : () -> Unit {
    override fun invoke() {
        onTestTool(tool.name)
    }
}
