/*
 * Converts OpenAI-shaped chat messages and tools into the unified message and tool types. List
 * content is read as multimodal parts: text parts are joined and image URLs are collected. Any
 * other content is used as a string, or as empty text. Tool calls are flattened to id, name and
 * arguments in both branches.
 */
@file:JvmName("ToolExecutorKt")

package com.renveren.solme.agent

import com.renveren.solme.data.remote.OpenAIChatMessage
import com.renveren.solme.data.remote.OpenAIContentPart
import com.renveren.solme.data.remote.UnifiedMessage
import com.renveren.solme.data.remote.UnifiedTool
import com.renveren.solme.data.remote.UnifiedToolCall

/** Convert OpenAI data model to UnifiedMessage. */
internal fun OpenAIChatMessage.toUnified(): UnifiedMessage = when (val c = content) {
    is List<*> -> {
        // Multimodal content — extract text and images
        val parts = c.filterIsInstance<OpenAIContentPart>()
        // Text parts are joined with no separator, and a part with null text adds nothing, so "Hi"
        // and " there" give "Hi there".
        val texts = parts.filter { it.type == "text" }.joinToString("") { it.text ?: "" }
        // Image parts with no URL are dropped, and an empty list becomes null below.
        val images = parts.filter { it.type == "image_url" }.mapNotNull { it.imageUrl?.url }
        UnifiedMessage(
            role,
            texts,
            null,
            toolCalls?.map {
                UnifiedToolCall(id = it.id, name = it.function.name, arguments = it.function.arguments)
            },
            toolCallId,
            images.ifEmpty { null }
        )
    }
    else -> UnifiedMessage(
        role,
        c as? String ?: "",
        null,
        toolCalls?.map {
            UnifiedToolCall(id = it.id, name = it.function.name, arguments = it.function.arguments)
        },
        toolCallId,
        null
    )
}

/** Convert a Tool to UnifiedTool. */
internal fun Tool.toUnified(): UnifiedTool = UnifiedTool(
    name = name,
    description = description,
    parameters = parameters
)
