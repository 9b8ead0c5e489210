package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

/**
 * 流式响应中包含的usage信息
 */
data class OpenAIUsage(
    @SerializedName("prompt_tokens") val promptTokens: Int?,
    @SerializedName("completion_tokens") val completionTokens: Int?,
    @SerializedName("total_tokens") val totalTokens: Int?,
    @SerializedName("completion_tokens_details") val completionTokensDetails: CompletionTokensDetails? = null,
    @SerializedName("prompt_tokens_details") val promptTokensDetails: PromptTokensDetails? = null
)
