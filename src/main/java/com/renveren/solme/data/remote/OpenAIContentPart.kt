/*
 * Gson shape of one content part; text parts fill text, image parts fill imageUrl.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class OpenAIContentPart(
    val type: String, // "text" or "image_url"
    val text: String? = null,
    @SerializedName("image_url") val imageUrl: OpenAIImageUrl? = null
)
