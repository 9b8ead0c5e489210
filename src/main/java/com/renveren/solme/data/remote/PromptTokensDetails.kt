package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Prompt Tokens详细信息
 */
data class PromptTokensDetails(
    @SerializedName("cached_tokens") val cachedTokens: Int? = null
)
