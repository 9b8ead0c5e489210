/*
 * Holds a non-streaming reply decoded by Gson; its fields are nullable because any key may be
 * absent.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class AnthropicResponse(
    val id: String?,
    val content: List<AnthropicContent>?,
    @SerializedName("stop_reason") val stopReason: String? = null,
    val usage: AnthropicUsage?,
)
