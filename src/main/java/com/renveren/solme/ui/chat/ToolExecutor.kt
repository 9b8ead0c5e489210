/*
 * Runs a named tool from ToolRegistry with JSON arguments and always returns a string, turning an
 * unknown name, a failed result or a thrown exception into text that starts with "Error:" instead
 * of throwing.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.ToolContext
import com.renveren.solme.agent.ToolRegistry

class ToolExecutor(private val toolContext: ToolContext) {
    suspend operator fun invoke(name: String, argsJson: String): String {
        val tool = ToolRegistry.getTool(name)
            ?: return "Error: Unknown tool: $name"
        return try {
            val result = tool.execute(argsJson, toolContext)
            if (result.success) result.content else "Error: ${result.error ?: "tool failed"}"
        } catch (e: Exception) {
            "Error: Tool execution failed: ${e.message ?: e.toString()}"
        }
    }
}
