/*
 * Cache marker attached to prompt blocks, defaulting to ephemeral caching.
 */
package com.renveren.solme.data.remote

data class AnthropicCacheControl(val type: String = "ephemeral")
