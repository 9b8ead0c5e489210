/*
 * Retrofit interface for OpenAI-style endpoints; every call takes an absolute @Url that replaces
 * the base URL and a nullable Authorization header.
 */
package com.renveren.solme.data.remote

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

interface OpenAIApi {
    @POST
    suspend fun chatCompletion(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Body request: OpenAIRequest
    ): OpenAIResponse

    @POST
    @Streaming
    suspend fun chatCompletionStream(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Body request: OpenAIRequest
    ): ResponseBody

    /**
     * Same Authorization header as the chat calls; a null authorization leaves the header out.
     */
    @GET
    suspend fun listModels(
        @Url url: String,
        @Header("Authorization") authorization: String?
    ): ModelListResponse
}
