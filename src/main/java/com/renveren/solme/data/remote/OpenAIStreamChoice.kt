/*
 * One choice inside a streamed chunk, carrying its index, partial delta and finish reason.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class OpenAIStreamChoice(
    val index: Int,
    val delta: OpenAIStreamDelta?,
    @SerializedName("finish_reason")
    val finishReason: String?
)
