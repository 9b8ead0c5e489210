/*
 * Trailing slashes are removed, then "base/v1/" becomes "base/v1/embeddings" and a plain "base"
 * becomes "base/v1/embeddings".
 */
@file:JvmName("EmbeddingApiKt")

package com.renveren.solme.data.remote

fun buildEmbeddingsUrl(baseUrl: String): String {
    val trimmedBase = baseUrl.trimEnd('/')
    return when {
        trimmedBase.endsWith("/embeddings", ignoreCase = true) -> trimmedBase
        trimmedBase.endsWith("/v1", ignoreCase = true) -> "$trimmedBase/embeddings"
        else -> "$trimmedBase/v1/embeddings"
    }
}
