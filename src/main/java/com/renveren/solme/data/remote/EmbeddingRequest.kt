/*
 * Request body naming the embedding model and the list of texts to embed.
 */
package com.renveren.solme.data.remote

data class EmbeddingRequest(
    val model: String,
    val input: List<String>,
)
