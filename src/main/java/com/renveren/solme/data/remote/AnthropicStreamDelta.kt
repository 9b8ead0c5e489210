/*
 * Holds an incremental update within a stream; partial_json stays a raw JSON fragment string
 * rather than a parsed map.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class AnthropicStreamDelta(
    val type: String?,
    val text: String?,
    val thinking: String?,
    @SerializedName("stop_reason") val stopReason: String?,
    @SerializedName("partial_json") val partialJson: String? = null,
)
