/*
 * Represents one stream event decoded by Gson. Type is its only non-null field, while index,
 * delta, message, usage and content_block appear only for some events.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class AnthropicStreamEvent(
    val type: String,
    val index: Int? = null,
    val delta: AnthropicStreamDelta? = null,
    val message: AnthropicStreamMessage? = null,
    val usage: AnthropicUsage? = null,
    @SerializedName("content_block") val contentBlock: AnthropicStreamContentBlock? = null,
)
