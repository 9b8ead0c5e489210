package com.renveren.solme.data.remote

/**
 * The `thinking` request block: type is "enabled" or "disabled" (see resolveThinkingConfig).
 */
data class ThinkingConfig(val type: String)
