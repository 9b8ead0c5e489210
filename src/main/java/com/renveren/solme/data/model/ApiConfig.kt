/*
 * Describes one configured model endpoint as an immutable value: its address, key, request format,
 * model name and generation settings, with defaults for everything optional.
 */
package com.renveren.solme.data.model

data class ApiConfig(
    val id: String,
    val name: String,
    val baseUrl: String,
    val apiKey: String,
    val apiType: ApiType,
    val modelName: String,
    val maxTokens: Int = 4096,
    val thinkingMode: Int = THINKING_FOLLOW,
    val thinkingEffort: Int = EFFORT_HIGH,
    val contextWindow: Int = 0,
    val supportsVision: Boolean = false,
    // LLM Parameters
    val temperature: Float = 0.7f,
    val topP: Float? = null,
    val frequencyPenalty: Float? = null,
    val presencePenalty: Float? = null,
    val seed: Long? = null,
    // Provider metadata
    val providerType: ProviderType? = null,
    val localPreset: LocalPreset? = null,
    // Per-model tool calling toggle; null means not set for this model.
    val toolsEnabled: Boolean? = null,
    val isDefault: Boolean = false
) {
    /**
     * True only for ProviderType.LOCAL; a null providerType counts as not local.
     */
    val isLocal: Boolean get() = providerType == ProviderType.LOCAL

    companion object {
        /**
         * Thinking modes are stored as plain ints; THINKING_FOLLOW is 0 and is the constructor
         * default.
         */
        const val THINKING_FOLLOW = 0
        const val THINKING_ON = 1
        const val THINKING_OFF = 2

        /**
         * Effort levels are stored as ints; the constructor defaults to EFFORT_HIGH, not
         * EFFORT_UNSET.
         */
        const val EFFORT_UNSET = 0
        const val EFFORT_LOW = 1
        const val EFFORT_HIGH = 2
        const val EFFORT_MAX = 3
    }
}
