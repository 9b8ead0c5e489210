/*
 * Parsed chat completion reply, where any field may be null if absent.
 */
package com.renveren.solme.data.remote

data class OpenAIResponse(
    val id: String?,
    val choices: List<OpenAIChoice>?,
    val usage: OpenAIUsage?
)
