/*
 * Holds an embeddings API reply; every field is nullable and may be absent.
 */
package com.renveren.solme.data.remote

data class EmbeddingResponse(
    val `object`: String? = null,
    val data: List<EmbeddingItem>? = null,
    val model: String? = null,
    val usage: EmbeddingUsage? = null,
)
