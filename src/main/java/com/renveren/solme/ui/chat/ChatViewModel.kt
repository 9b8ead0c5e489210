package com.renveren.solme.ui.chat

import com.renveren.solme.agent.Tool
import com.renveren.solme.data.remote.OpenAIChatMessage
import com.renveren.solme.data.remote.OpenAIContentPart
import com.renveren.solme.data.remote.UnifiedMessage
import com.renveren.solme.data.remote.UnifiedTool
import com.renveren.solme.data.remote.UnifiedToolCall

private fun OpenAIChatMessage.toUnifiedMessage(): UnifiedMessage {
    // content is either a plain string or a list of parts; anything else, including null, becomes
    // empty text with no images.
    return when (val c = content) {
        is List<*> -> {
            val parts = c.filterIsInstance<OpenAIContentPart>()
            // Text parts are joined with no separator, and a part with null text adds nothing.
            val text = parts.filter { it.type == "text" }.joinToString("") { it.text ?: "" }
            // Image parts without a url are dropped; an empty result is passed as null, not an
            // empty list.
            val images = parts.filter { it.type == "image_url" }.mapNotNull { it.imageUrl?.url }
            UnifiedMessage(
                role,
                text,
                null,
                toolCalls?.map { UnifiedToolCall(it.id, it.function.name, it.function.arguments) },
                toolCallId,
                images.takeIf { it.isNotEmpty() }
            )
        }
        else -> UnifiedMessage(
            role,
            (c as? String) ?: "",
            null,
            toolCalls?.map { UnifiedToolCall(it.id, it.function.name, it.function.arguments) },
            toolCallId,
            null
        )
    }
}

private fun Tool.toUnifiedToolVal(): UnifiedTool {
    return UnifiedTool(
        name,
        description,
        parameters
    )
}
