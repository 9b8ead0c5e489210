/*
 * Retrofit endpoint that POSTs an embedding request to a full URL given on each call, with an
 * optional Authorization header.
 */
package com.renveren.solme.data.remote

import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

interface EmbeddingApi {

    @POST
    suspend fun createEmbedding(
        @Url url: String,
        @Header("Authorization") authorization: String?,
        @Body request: EmbeddingRequest,
    ): EmbeddingResponse
}
