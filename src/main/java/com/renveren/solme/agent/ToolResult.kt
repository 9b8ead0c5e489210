/*
 * Outcome of a tool call: content on success, or an error message with empty content.
 */
package com.renveren.solme.agent

data class ToolResult(
    val success: Boolean,
    val content: String,
    val error: String? = null
) {
    companion object {
        fun success(content: String) = ToolResult(true, content)
        fun fail(error: String) = ToolResult(false, "", error)
    }
}
