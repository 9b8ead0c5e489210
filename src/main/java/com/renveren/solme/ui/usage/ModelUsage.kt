package com.renveren.solme.ui.usage

/** Token usage grouped by model, for the "by model" tab. */
data class ModelUsage(
    val key: String,
    val model: String,
    val configId: String? = null,
    val inputTokens: Int,
    val outputTokens: Int,
    val thinkingTokens: Int,
    val totalTokens: Int,
    val miscTokens: Int = 0,
    val hasEmbedding: Boolean = false,
)
