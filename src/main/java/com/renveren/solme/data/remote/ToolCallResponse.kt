/*
 * Holds one tool call: its id, a type defaulting to "function", and the called function.
 */
package com.renveren.solme.data.remote

data class ToolCallResponse(
    val id: String,
    val type: String = "function",
    val function: ToolCallFunction,
)
