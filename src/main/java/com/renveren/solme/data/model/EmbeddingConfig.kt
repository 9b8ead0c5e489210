/*
 * Connection settings for an embedding endpoint.
 */
package com.renveren.solme.data.model

data class EmbeddingConfig(
    val id: String = "",
    val name: String = "",
    val baseUrl: String,
    val apiKey: String,
    val modelName: String,
) {
    companion object {
        val EMPTY = EmbeddingConfig(baseUrl = "", apiKey = "", modelName = "")

        /**
         * A null config, a blank baseUrl or a blank modelName counts as unset; apiKey is not
         * checked.
         */
        fun isNullOrEmpty(config: EmbeddingConfig?): Boolean =
            config == null || config.baseUrl.isBlank() || config.modelName.isBlank()
    }
}
