/*
 * Models Anthropic message content as a closed set of block variants for Gson, each variant
 * filling in its own type tag by default so that the tag is written out with the block.
 */
package com.renveren.solme.data.remote

import com.google.gson.annotations.SerializedName

/** Anthropic 消息内容块类型 */
sealed interface AnthropicContentBlock {
    /**
     * This is the tag that tells the variants apart on the wire.
     */
    val type: String

    data class Text(
        override val type: String = "text",
        val text: String
    ) : AnthropicContentBlock

    data class Image(
        override val type: String = "image",
        val source: AnthropicImageSource
    ) : AnthropicContentBlock

    data class ToolUse(
        override val type: String = "tool_use",
        val id: String,
        val name: String,
        val input: Map<String, Any>
    ) : AnthropicContentBlock

    /**
     * toolUseId ties this result to the id of an earlier ToolUse block.
     */
    data class ToolResult(
        override val type: String = "tool_result",
        @SerializedName("tool_use_id") val toolUseId: String,
        val content: String,
        @SerializedName("is_error") val isError: Boolean? = null
    ) : AnthropicContentBlock
}
