package com.renveren.solme.data.remote

import com.renveren.solme.util.ImageUtils
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 统一消息 → AnthropicMessage 转换。
 */
private fun UnifiedMessage.toSimpleAnthropicMessage(): AnthropicMessage {
    val blocks = mutableListOf<AnthropicContentBlock>()
    if (content.isNotBlank()) {
        blocks.add(AnthropicContentBlock.Text(text = content))
    }
    // Every image is sent with media type image/jpeg.
    images?.forEach { image ->
        blocks.add(AnthropicContentBlock.Image(
            source = AnthropicImageSource(mediaType = "image/jpeg", data = ImageUtils.toBase64Raw(image))
        ))
    }
    return AnthropicMessage(role = role, content = blocks)
}

/** 将系统提示包装为带缓存标记的 blocks */
fun buildSystemBlocks(system: String?): List<AnthropicSystemBlock>? {
    // A null or blank prompt returns null instead of an empty list; otherwise one block carrying
    // the cache marker.
    if (system.isNullOrBlank()) return null
    return listOf(AnthropicSystemBlock(text = system, cacheControl = AnthropicCacheControl()))
}

/**
 * List<UnifiedMessage> → AnthropicMessage content elements。
 * 支持 system 消息注入、tool_use / tool_result 块、多模态图片块。
 */
internal fun List<UnifiedMessage>.toAnthropicMessages(): List<AnthropicMessage> {
    val result = mutableListOf<AnthropicMessage>()
    for (msg in this) {
        when (msg.role) {
            "assistant" -> {
                val blocks = mutableListOf<AnthropicContentBlock>()
                if (msg.content.isNotBlank()) {
                    blocks.add(AnthropicContentBlock.Text(text = msg.content))
                }
                // tool_calls → tool_use blocks
                msg.toolCalls?.forEach { tc ->
                    val inputMap = parseJsonToMap(tc.arguments)
                    blocks.add(AnthropicContentBlock.ToolUse(id = tc.id, name = tc.name, input = inputMap))
                }
                result.add(AnthropicMessage(role = "assistant", content = blocks))
            }
            "tool" -> {
                // tool 结果 → tool_result block，合并到上一条以 tool_result 结尾的 user 消息
                val toolResultBlock = AnthropicContentBlock.ToolResult(
                    toolUseId = msg.toolCallId ?: "",
                    content = msg.content
                )
                val lastMessage = result.lastOrNull()
                // Consecutive tool messages collapse into one user message: two results after a
                // two-call assistant turn become one user message holding both tool_result blocks.
                if (lastMessage != null && lastMessage.role == "user" &&
                    lastMessage.content.lastOrNull() is AnthropicContentBlock.ToolResult
                ) {
                    result[result.lastIndex] = AnthropicMessage(
                        role = "user",
                        content = lastMessage.content + toolResultBlock
                    )
                } else {
                    result.add(AnthropicMessage(role = "user", content = listOf(toolResultBlock)))
                }
            }
            "system" -> {
                // 中途系统消息 → 合并到上一条 user 消息末尾
                val sysBlock = AnthropicContentBlock.Text(text = "[System] ${msg.content}")
                val lastMessage = result.lastOrNull()
                // Unlike tool results, a system note joins the previous user message whatever its
                // last block is; otherwise it starts a new user message.
                if (lastMessage != null && lastMessage.role == "user") {
                    result[result.lastIndex] = AnthropicMessage(
                        role = "user",
                        content = lastMessage.content + sysBlock
                    )
                } else {
                    result.add(AnthropicMessage(role = "user", content = listOf(sysBlock)))
                }
            }
            else -> { // "user" 或其他角色
                val blocks = mutableListOf<AnthropicContentBlock>()
                if (msg.content.isNotBlank()) {
                    blocks.add(AnthropicContentBlock.Text(text = msg.content))
                }
                msg.images?.forEach { image ->
                    blocks.add(AnthropicContentBlock.Image(
                        source = AnthropicImageSource(mediaType = "image/jpeg", data = ImageUtils.toBase64Raw(image))
                    ))
                }
                // A user message with blank text and no images is dropped, not sent empty.
                if (blocks.isNotEmpty()) {
                    result.add(AnthropicMessage(role = msg.role, content = blocks))
                }
            }
        }
    }
    return result
}

/**
 * List<UnifiedTool> → AnthropicToolDef 序列化格式。
 */
internal fun List<UnifiedTool>.toAnthropicToolDefs(): List<AnthropicToolDef> = map { tool ->
    AnthropicToolDef(
        name = tool.name,
        description = tool.description,
        inputSchema = tool.parameters
    )
}

/** 将 JSON 字符串解析为 Map<String, Any> */
private fun parseJsonToMap(json: String): Map<String, Any> {
    // Blank arguments give an empty input map; malformed or non-object JSON is logged and also
    // yields an empty map.
    if (json.isBlank()) return emptyMap()
    return try {
        val type = TypeToken.getParameterized(Map::class.java, String::class.java, Any::class.java).type
        @Suppress("UNCHECKED_CAST")
        Gson().fromJson(json, type) as? Map<String, Any> ?: emptyMap()
    } catch (e: Exception) {
        SolmeLog.w("AnthropicClient", "parseJsonToMap failed: ${e.message}, json=$json")
        emptyMap()
    }
}

/**
 * 构建 Anthropic Messages API URL。
 * baseUrl 归一化后按需补全 /v1/messages。
 */
internal fun buildAnthropicUrl(baseUrl: String): String {
    // Trailing slashes are removed first, so ".../v1/" gives ".../v1/messages", a bare base gets
    // "/v1/messages", and a path already ending in "/messages" is kept.
    val normalized = normalizeBaseUrl(baseUrl).trimEnd('/')
    return when {
        normalized.endsWith("/messages", ignoreCase = true) -> normalized
        normalized.endsWith("/v1", ignoreCase = true) -> "$normalized/messages"
        else -> "$normalized/v1/messages"
    }
}
