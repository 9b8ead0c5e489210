/*
 * One assistant message in a reply, holding text, tool calls and reasoning text, which is read
 * from several alternative keys (reasoning_content, reasoning, thinking, reasoning_details), any
 * of which may be null.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class OpenAIResponseMessage(
    val role: String?,
    val content: String?,
    @SerializedName("reasoning_content")
    val reasoningContent: String? = null,
    @SerializedName("reasoning")
    val reasoning: String? = null,
    @SerializedName("thinking")
    val thinking: String? = null,
    @SerializedName("reasoning_details")
    val reasoningDetails: List<ReasoningDetail>? = null,
    @SerializedName("tool_calls")
    val toolCalls: List<ToolCallResponse>? = null
)
