/*
 * Request body for a chat completion call, serialized with Gson; the optional tuning, streaming,
 * reasoning and tool settings default to null, so under Gson's default settings they are left out
 * of the JSON.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

/**
 * maxTokens is written under the JSON key max_completion_tokens, not max_tokens, and defaults to
 * 4096.
 */
data class OpenAIRequest(
    val model: String,
    val messages: List<OpenAIChatMessage>,
    @SerializedName("max_completion_tokens")
    val maxTokens: Int = 4096,
    val temperature: Float? = null,
    @SerializedName("top_p")
    val topP: Float? = null,
    @SerializedName("frequency_penalty")
    val frequencyPenalty: Float? = null,
    @SerializedName("presence_penalty")
    val presencePenalty: Float? = null,
    val seed: Long? = null,
    val stream: Boolean = false,
    @SerializedName("stream_options")
    val streamOptions: StreamOptions? = null,
    val thinking: ThinkingConfig? = null,
    @SerializedName("reasoning_effort")
    val reasoningEffort: String? = null,
    val tools: List<ToolDefinition>? = null,
    @SerializedName("tool_choice")
    val toolChoice: String? = null
)
