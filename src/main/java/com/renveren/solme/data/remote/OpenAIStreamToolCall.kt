/*
 * One streamed tool-call fragment, in which index is the only non-nullable field.
 */
package com.renveren.solme.data.remote

data class OpenAIStreamToolCall(
    val index: Int,
    val id: String? = null,
    val type: String? = null,
    val function: OpenAIStreamToolFunction? = null
)
