/*
 * Retrofit endpoints for the Anthropic Messages API; each call supplies the full URL, and the key
 * and version are sent as headers.
 */
package com.renveren.solme.data.remote

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface AnthropicApi {

    @POST
    suspend fun chatCompletion(
        @Url url: String,
        @Header("x-api-key") apiKey: String?,
        @Header("anthropic-version") version: String = "2023-06-01",
        @Body request: AnthropicRequest
    ): AnthropicResponse

    @Streaming
    @POST
    suspend fun chatCompletionStream(
        @Url url: String,
        @Header("x-api-key") apiKey: String?,
        @Header("anthropic-version") version: String = "2023-06-01",
        @Body request: AnthropicRequest
    ): ResponseBody
}
