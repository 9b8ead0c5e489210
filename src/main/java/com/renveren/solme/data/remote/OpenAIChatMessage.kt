/*
 * Gson shape of one chat message: content serializes as a string or a part list, and null optional
 * fields are left out.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class OpenAIChatMessage(
    val role: String,
    val content: Any, // String or List<OpenAIContentPart>
    @SerializedName("reasoning_content") val reasoningContent: String? = null,
    @SerializedName("tool_calls") val toolCalls: List<ToolCallResponse>? = null,
    @SerializedName("tool_call_id") val toolCallId: String? = null
)
