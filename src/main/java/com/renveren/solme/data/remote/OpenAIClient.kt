package com.renveren.solme.data.remote

import com.renveren.solme.util.ImageUtils

/**
 * Converts UnifiedMessage to OpenAI wire format, including multimodal image parts.
 * Tool role messages are converted to role="tool" with tool_call_id.
 */
internal fun UnifiedMessage.toOpenAIChatMessage(includeReasoning: Boolean = false): OpenAIChatMessage {
    return when (role) {
        "tool" -> OpenAIChatMessage(
            role = "tool",
            content = content,
            toolCallId = toolCallId
        )
        "assistant" -> OpenAIChatMessage(
            role = role,
            content = content,
            reasoningContent = if (includeReasoning && toolCalls != null) thinking else null,
            toolCalls = toolCalls?.toOpenAIToolCallResponses()
        )
        else -> {
            // With no images, content stays a plain string; otherwise it becomes a list of parts.
            if (images.isNullOrEmpty()) {
                OpenAIChatMessage(role = role, content = content)
            } else {
                val parts = mutableListOf<OpenAIContentPart>()
                // A blank caption is dropped, so an image-only message holds just image parts.
                if (content.isNotBlank()) {
                    parts.add(OpenAIContentPart(type = "text", text = content))
                }
                // Each local path is inlined as a base64 data URL, after the text part and in list
                // order.
                images.forEach { localPath ->
                    parts.add(
                        OpenAIContentPart(
                            type = "image_url",
                            imageUrl = OpenAIImageUrl(url = ImageUtils.toBase64DataUrl(localPath))
                        )
                    )
                }
                OpenAIChatMessage(role = role, content = parts)
            }
        }
    }
}

private fun List<UnifiedToolCall>.toOpenAIToolCallResponses(): List<ToolCallResponse> {
    return map { tc ->
        ToolCallResponse(
            id = tc.id,
            type = "function",
            function = ToolCallFunction(name = tc.name, arguments = tc.arguments)
        )
    }
}

/**
 * Converts UnifiedTool list to OpenAI tool definitions.
 */
internal fun List<UnifiedTool>.toOpenAIToolDefs(): List<ToolDefinition> {
    return map { tool ->
        ToolDefinition(
            type = "function",
            function = ToolFunction(
                name = tool.name,
                description = tool.description,
                parameters = tool.parameters
            )
        )
    }
}
