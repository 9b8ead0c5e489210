/*
 * Gson shape of one response choice; message and finish_reason may be null.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class OpenAIChoice(
    val index: Int,
    val message: OpenAIResponseMessage?,
    @SerializedName("finish_reason") val finishReason: String?
)
