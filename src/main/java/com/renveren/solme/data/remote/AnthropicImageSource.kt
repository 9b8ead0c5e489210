package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

/** Anthropic 图片内容源 */
data class AnthropicImageSource(
    val type: String = "base64",
    @SerializedName("media_type") val mediaType: String,
    val data: String
)
