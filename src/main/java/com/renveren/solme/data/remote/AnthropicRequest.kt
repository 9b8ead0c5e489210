/*
 * Holds the request body that Gson serializes for a Messages call. SerializedName maps the
 * camelCase fields to the snake_case keys max_tokens and tool_choice, and maxTokens defaults to
 * 4096.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class AnthropicRequest(
    val model: String,
    @SerializedName("max_tokens") val maxTokens: Int = 4096,
    val messages: List<AnthropicMessage>,
    val system: List<AnthropicSystemBlock>? = null,
    val stream: Boolean = false,
    val thinking: ThinkingConfig? = null,
    val tools: List<AnthropicToolDef>? = null,
    @SerializedName("tool_choice") val toolChoice: AnthropicToolChoice? = null,
)
