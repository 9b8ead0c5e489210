/*
 * Translates the app's unified messages and tools into Anthropic Messages API requests and turns
 * the replies back into unified results. sendRequest and sendStreamRequest build their requests
 * the same way: sanitize the model name, convert messages with toAnthropicMessages, wrap the
 * system prompt with buildSystemBlocks, convert the tools, then post to the URL from
 * buildAnthropicUrl. The blocking path gathers text, thinking and tool_use blocks and sums token
 * usage into a RoundResult. The streaming path hands the raw body to StreamParser. The top-level
 * helpers keep no state and serve both paths.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.util.FileLogger
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import com.renveren.solme.util.ImageUtils
import com.google.gson.reflect.TypeToken

/**
 * Holds no per-call state beyond its arguments, so concurrent calls share only NetworkModule's
 * api.
 */
object AnthropicClient : BaseLLMClient() {

    private const val TAG = "AnthropicClient"

    override suspend fun sendRequest(
        messages: List<UnifiedMessage>,
        system: String?,
        tools: List<UnifiedTool>?,
        toolChoiceAuto: Boolean,
        thinkingEnabled: Boolean,
        maxTokens: Int,
        apiConfig: ApiConfig,
        conversationId: String?
    ): RoundResult {
        val modelName = sanitizeModelName(apiConfig.modelName)
        val anthropicMessages = messages.toAnthropicMessages()

        // Anthropic puts system prompt in a top-level field, NOT in messages[].
        val sysBlocks = buildSystemBlocks(system)

        val anthropicTools = tools?.toAnthropicToolDefs()
        // With no tools there is no tool_choice at all; otherwise auto lets the model answer in
        // plain text, while any obliges it to call one of the tools.
        val toolChoice = when {
            tools.isNullOrEmpty() -> null
            toolChoiceAuto -> AnthropicToolChoice(type = "auto")
            else -> AnthropicToolChoice(type = "any")
        }

        val request = AnthropicRequest(
            model = modelName,
            maxTokens = maxTokens,
            messages = anthropicMessages,
            system = sysBlocks,
            thinking = resolveThinkingConfig(apiConfig, thinkingEnabled, modelName),
            tools = anthropicTools,
            toolChoice = toolChoice
        )

        val url = buildAnthropicUrl(apiConfig.baseUrl)
        SolmeLog.d(TAG, "[${conversationId}] ANTHROPIC -> $url model=$modelName tools=${tools?.size}")
        FileLogger.logApiRequest(url, Gson().toJson(request), apiConfig.apiKey)

        // A blank key becomes null, and Retrofit omits a header whose value is null, so no empty
        // x-api-key is sent. Non-2xx replies throw from this suspend call, which is why the next
        // line can log status 200.
        val response = NetworkModule.anthropicApi.chatCompletion(url, apiConfig.apiKey.ifBlank { null }, request = request)
        FileLogger.logApiResponse(url, Gson().toJson(response), 200)

        val textBuilder = StringBuilder()
        val thinkingBuilder = StringBuilder()
        val toolCalls = mutableListOf<UnifiedToolCall>()

        // Blocks of other types are ignored; text and thinking pieces are concatenated in order.
        response.content?.forEach { block ->
            when (block.type) {
                "text" -> block.text?.let { textBuilder.append(it) }
                "thinking" -> block.thinking?.let { thinkingBuilder.append(it) }
                "tool_use" -> {
                    // A tool_use block lacking an id or a name is skipped; return@forEach ends
                    // only this block's iteration.
                    val id = block.id ?: return@forEach
                    val name = block.name ?: return@forEach
                    // Missing input serializes to {}, so the arguments string is still JSON.
                    val argsJson = Gson().toJson(block.input ?: emptyMap<String, Any>())
                    toolCalls.add(UnifiedToolCall(id, name, argsJson))
                }
            }
        }

        var finalContent = textBuilder.toString()
        // A refusal is reported in the content instead of leaving it empty.
        if (response.stopReason == "refusal") {
            // Blank refusal text falls back to the word filtered after the fixed prefix.
            finalContent = "内容被拦截：${finalContent.ifBlank { "filtered" }}"
        }
        // Anthropic's input_tokens = non-cached input only; total input = input + cache_read + cache_creation.
        val promptTokens = (response.usage?.inputTokens ?: 0) +
            (response.usage?.cacheReadInputTokens ?: 0) +
            (response.usage?.cacheCreationInputTokens ?: 0)
        val outputTokens = response.usage?.outputTokens ?: 0
        // Example: input 100, cache_read 900, cache_creation 20 and output 50 give inputTokens
        // 1020 and totalTokens 1070. When every count is zero or usage is absent, all three are
        // null. cachedTokens counts cache reads only.
        return RoundResult(
            content = finalContent,
            thinking = thinkingBuilder.toString().ifBlank { null },
            toolCalls = toolCalls.ifEmpty { null },
            stopReason = response.stopReason,
            totalTokens = if (promptTokens > 0 || outputTokens > 0) promptTokens + outputTokens else null,
            inputTokens = promptTokens.takeIf { it > 0 },
            outputTokens = outputTokens.takeIf { it > 0 },
            null,
            cachedTokens = response.usage?.cacheReadInputTokens
        )
    }

    override fun sendStreamRequest(
        messages: List<UnifiedMessage>,
        system: String?,
        tools: List<UnifiedTool>?,
        thinkingEnabled: Boolean,
        maxTokens: Int,
        apiConfig: ApiConfig,
        conversationId: String?
    ): Flow<StreamChunk> = flow {
        val modelName = sanitizeModelName(apiConfig.modelName)
        val anthropicMessages = messages.toAnthropicMessages()
        val sysBlocks = buildSystemBlocks(system)
        // Unlike sendRequest, tool choice is always auto when tools are given, and stream = true
        // makes the server reply with server-sent events.
        val request = AnthropicRequest(
            model = modelName,
            maxTokens = maxTokens,
            messages = anthropicMessages,
            system = sysBlocks,
            stream = true,
            thinking = resolveThinkingConfig(apiConfig, thinkingEnabled, modelName),
            tools = tools?.toAnthropicToolDefs(),
            toolChoice = if (tools.isNullOrEmpty()) null else AnthropicToolChoice(type = "auto")
        )

        val url = buildAnthropicUrl(apiConfig.baseUrl)
        SolmeLog.d(TAG, "[${conversationId}] ANTHROPIC stream → $url model=${modelName} tools=${tools?.size}")
        // Nothing is file-logged here. StreamParser consumes the body and each parsed chunk is
        // re-emitted, with flowOn running the request and the parsing on the IO dispatcher.
        val body = NetworkModule.anthropicApi.chatCompletionStream(url, apiConfig.apiKey.ifBlank { null }, request = request)
        StreamParser.parseAnthropicStream(body).collect { emit(it) }
    }.flowOn(Dispatchers.IO)
}

/**
 * 统一消息 → AnthropicMessage 转换。
 */
private fun UnifiedMessage.toSimpleAnthropicMessage(): AnthropicMessage {
    val blocks = mutableListOf<AnthropicContentBlock>()
    if (content.isNotBlank()) {
        blocks.add(AnthropicContentBlock.Text(text = content))
    }
    images?.forEach { image ->
        blocks.add(AnthropicContentBlock.Image(
            source = AnthropicImageSource(mediaType = "image/jpeg", data = ImageUtils.toBase64Raw(image))
        ))
    }
    return AnthropicMessage(role = role, content = blocks)
}

/** 将系统提示包装为带缓存标记的 blocks */
fun buildSystemBlocks(system: String?): List<AnthropicSystemBlock>? {
    // A null or blank prompt yields null, so the request carries no system field.
    if (system.isNullOrBlank()) return null
    // The single block carries an ephemeral cache marker, letting the server cache the system
    // prompt across rounds.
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
                // Text comes before the tool_use blocks. An assistant turn with blank content and
                // no tool calls is dropped entirely.
                if (msg.content.isNotBlank()) {
                    blocks.add(AnthropicContentBlock.Text(text = msg.content))
                }
                // tool_calls → tool_use blocks
                msg.toolCalls?.forEach { tc ->
                    val inputMap = parseJsonToMap(tc.arguments)
                    blocks.add(AnthropicContentBlock.ToolUse(id = tc.id, name = tc.name, input = inputMap))
                }
                if (blocks.isNotEmpty()) {
                    result.add(AnthropicMessage(role = "assistant", content = blocks))
                }
            }
            "tool" -> {
                // tool 结果 → tool_result block，合并到上一条以 tool_result 结尾的 user 消息
                val toolResultBlock = AnthropicContentBlock.ToolResult(
                    toolUseId = msg.toolCallId ?: "",
                    content = msg.content
                )
                // Consecutive tool results merge into one user message. For example, an assistant
                // turn with calls A and B, followed by tool A and tool B, gives a single user
                // message [result A, result B]. A missing toolCallId becomes an empty id.
                val lastMessage = result.lastOrNull()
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
                // The [System] text is appended to any trailing user message, including one that
                // ends in tool results. That message then ends in text, so a later tool result
                // starts a new user message.
                val lastMessage = result.lastOrNull()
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
                // Roles other than assistant, tool and system keep their own role string. Images
                // follow the text, each labelled image/jpeg, and a message with neither text nor
                // images is dropped.
                val blocks = mutableListOf<AnthropicContentBlock>()
                if (msg.content.isNotBlank()) {
                    blocks.add(AnthropicContentBlock.Text(text = msg.content))
                }
                msg.images?.forEach { image ->
                    blocks.add(AnthropicContentBlock.Image(
                        source = AnthropicImageSource(mediaType = "image/jpeg", data = ImageUtils.toBase64Raw(image))
                    ))
                }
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
    // Blank arguments give an empty map.
    if (json.isBlank()) return emptyMap()
    return try {
        val type = TypeToken.getParameterized(Map::class.java, String::class.java, Any::class.java).type
        // as? turns a JSON null or a non-map result into an empty map. Malformed JSON throws and
        // is logged below, which also yields an empty map.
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
    val normalized = normalizeBaseUrl(baseUrl).trimEnd('/')
    return when {
        normalized.endsWith("/messages", ignoreCase = true) -> normalized
        normalized.endsWith("/v1", ignoreCase = true) -> "$normalized/messages"
        else -> "$normalized/v1/messages"
    }
}
