/*
 * Holds the piece of a message carried by one streamed chunk, with several optional fields for
 * reasoning text and tool calls.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so JSON keys missing from a chunk leave null.
 */
data class OpenAIStreamDelta(
    val role: String?,
    val content: String?,
    @SerializedName("reasoning_content") val reasoningContent: String? = null,
    @SerializedName("reasoning") val reasoning: String? = null,
    @SerializedName("thinking") val thinking: String? = null,
    @SerializedName("reasoning_details") val reasoningDetails: List<ReasoningDetail>? = null,
    @SerializedName("tool_calls") val toolCalls: List<OpenAIStreamToolCall>? = null
)
