/*
 * Holds one tool call's name, arguments, optional result and status.
 */
package com.renveren.solme.agent

data class ToolCallInfo(
    val toolName: String,
    val arguments: String,
    val result: String?,
    val status: ToolCallStatus,
    val triggeringMessageId: String? = null,
)
