/*
 * Top-level shape of one streamed chunk: an id, its choices and optional token usage.
 */
package com.renveren.solme.data.remote

data class OpenAIStreamResponse(
    val id: String?,
    val choices: List<OpenAIStreamChoice>?,
    val usage: OpenAIUsage?
)
