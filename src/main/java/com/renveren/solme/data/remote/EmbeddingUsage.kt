/*
 * Token counts for an embeddings call, read from snake_case JSON keys; either may be null.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class EmbeddingUsage(
    @SerializedName("prompt_tokens") val promptTokens: Int? = null,
    @SerializedName("total_tokens") val totalTokens: Int? = null,
)
