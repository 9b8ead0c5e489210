/*
 * One embedding vector with its index; the vector may be null.
 */
package com.renveren.solme.data.remote

data class EmbeddingItem(
    val index: Int = 0,
    val embedding: List<Float>? = null,
)
