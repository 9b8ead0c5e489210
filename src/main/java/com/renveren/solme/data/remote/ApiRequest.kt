package com.renveren.solme.data.remote

import com.renveren.solme.data.model.ApiConfig

/** Models that expose a reasoning-token toggle via the `thinking` request field. */
fun supportsThinking(modelName: String): Boolean {
    val normalized = sanitizeModelName(modelName).lowercase()
    // Substring match on the sanitized, lowercased name; "DeepSeek‑V4-Pro" with a non-breaking
    // hyphen still matches.
    return normalized.contains("mimo") || normalized.contains("deepseek-v4")
}

/**
 * Resolves the `thinking` request block for an outbound request.
 * - Models without a toggle ⇒ null (omit the field entirely).
 * - Thinking not enabled ⇒ type=disabled for MiMo, otherwise null.
 * - Mode 1 ⇒ type=enabled; mode 2 ⇒ type=disabled.
 * - Any other mode ⇒ type=enabled for MiMo, otherwise null.
 */
fun resolveThinkingConfig(
    apiConfig: ApiConfig,
    fallbackEnabled: Boolean,
    modelName: String
): ThinkingConfig? {
    val normalized = sanitizeModelName(modelName).lowercase()
    if (!supportsThinking(normalized)) return null
    val isMimo = normalized.contains("mimo")
    // When not enabled, MiMo gets an explicit "disabled" while other models omit the field.
    if (!fallbackEnabled) {
        return if (isMimo) ThinkingConfig("disabled") else null
    }
    return when (apiConfig.thinkingMode) {
        1 -> ThinkingConfig("enabled")
        2 -> ThinkingConfig("disabled")
        else -> if (isMimo) ThinkingConfig("enabled") else null
    }
}

/** Resolves the `reasoning_effort` field — only DeepSeek, only when thinking is enabled. */
fun resolveReasoningEffort(
    thinkingConfig: ThinkingConfig?,
    modelName: String,
    apiConfig: ApiConfig
): String? {
    // A null or "disabled" config yields no effort field.
    if (thinkingConfig?.type != "enabled") return null
    val normalized = sanitizeModelName(modelName).lowercase()
    val supportsEffort = normalized.contains("deepseek-v4")
    if (!supportsEffort) return null
    // Effort 1 maps to low, 3 to max, and any other value, including 2, to high.
    return when (apiConfig.thinkingEffort) {
        1 -> "low"
        3 -> "max"
        else -> "high"
    }
}

/** Extracts reasoning text from a response message across different field conventions. */
fun OpenAIResponseMessage.extractThinking(): String? {
    // The first non-null field wins, even an empty string; only reasoningDetails falls back to
    // null when empty.
    reasoningContent?.let { return it }
    reasoning?.let { return it }
    thinking?.let { return it }
    reasoningDetails?.let {
        // Items with null text contribute nothing to the join.
        val joined = it.joinToString(separator = "") { item -> item.text ?: "" }
        if (joined.isNotEmpty()) return joined
    }
    return null
}

/**
 * Replaces typographic dashes and the ideographic space with ASCII,
 * then drops every remaining non-ASCII character.
 */
fun sanitizeModelName(name: String): String = name
    .trim()
    .replace("—", "-")   // em dash
    .replace("–", "-")   // en dash
    .replace("‒", "-")   // figure dash
    .replace("−", "-")   // minus sign
    .replace("‐", "-")   // hyphen
    .replace("‑", "-")   // non-breaking hyphen
    .replace("－", "-")   // fullwidth hyphen-minus
    .replace("﹣", "-")   // small hyphen-minus
    .replace("　", " ")    // ideographic space
    .filter { it.code <= 127 }
    .trim()

fun normalizeBaseUrl(baseUrl: String): String {
    val trimmed = baseUrl.trim()
    if (trimmed.isEmpty()) return trimmed
    // If the scheme is missing, default to https.
    if (trimmed.contains("://")) return trimmed
    return "https://$trimmed"
}
