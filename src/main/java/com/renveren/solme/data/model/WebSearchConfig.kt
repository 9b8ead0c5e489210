package com.renveren.solme.data.model

/**
 * One web-search provider's settings ("tavily", "searxng" or "custom"), stored by DataStore per provider.
 */
data class WebSearchConfig(
    val provider: String = "tavily",
    val apiKey: String = "",
    val baseUrl: String = "",
    val customUrlTemplate: String = "",
    val maxResults: Int = 5,
    val enabled: Boolean = false
) {
    /** Enabled, and holding what its provider needs to search. */
    fun isUsable(): Boolean = enabled && when (provider) {
        "tavily" -> apiKey.isNotBlank()
        "searxng" -> baseUrl.isNotBlank()
        "custom" -> customUrlTemplate.contains("{q}")
        else -> false
    }

    companion object {
        fun isUsable(config: WebSearchConfig?): Boolean = config?.isUsable() == true
    }
}
