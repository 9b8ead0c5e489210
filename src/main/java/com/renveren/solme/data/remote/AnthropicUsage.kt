/*
 * Token counts mapped from snake_case JSON keys; every count is nullable, and both cache counts
 * default to null.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class AnthropicUsage(
    @SerializedName("input_tokens") val inputTokens: Int?,
    @SerializedName("output_tokens") val outputTokens: Int?,
    @SerializedName("cache_read_input_tokens") val cacheReadInputTokens: Int? = null,
    @SerializedName("cache_creation_input_tokens") val cacheCreationInputTokens: Int? = null
)
