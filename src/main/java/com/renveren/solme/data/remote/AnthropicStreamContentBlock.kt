/*
 * Holds a streamed content block; which of id, name, input or text arrive depends on type.
 */
package com.renveren.solme.data.remote

data class AnthropicStreamContentBlock(
    val type: String?,
    val id: String? = null,
    val name: String? = null,
    val input: Map<String, Any?>? = null,
    val text: String? = null,
)
