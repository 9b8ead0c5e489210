/*
 * Wraps a ToolFunction as a tool entry whose type defaults to "function".
 */
package com.renveren.solme.data.remote

data class ToolDefinition(
    val type: String = "function",
    val function: ToolFunction,
)
