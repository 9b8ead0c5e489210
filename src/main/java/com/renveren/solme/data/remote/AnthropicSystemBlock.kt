/*
 * Text block whose type defaults to "text", with optional cacheControl serialized as
 * cache_control.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class AnthropicSystemBlock(
    val type: String = "text",
    val text: String,
    @SerializedName("cache_control") val cacheControl: AnthropicCacheControl? = null
)
