/*
 * Holds one conversation turn: a role string plus its content blocks.
 */
package com.renveren.solme.data.remote

data class AnthropicMessage(
    val role: String,
    val content: List<AnthropicContentBlock>,
)
