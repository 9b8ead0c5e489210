/*
 * Gson maps JSON reasoning_tokens here; the value is null when absent.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

data class CompletionTokensDetails(
    @SerializedName("reasoning_tokens") val reasoningTokens: Int? = null
)
