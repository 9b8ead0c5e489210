/*
 * Turns unified messages and tools into OpenAI chat-completion requests and sends them through
 * NetworkModule.openAIApi. Both send methods sanitize the model name, resolve thinking and
 * reasoning-effort settings, prepend any system prompt and build the URL with buildOpenAIUrl. The
 * blocking path then normalizes the first choice into a RoundResult, gathering reasoning from
 * several fields and inline think blocks and splitting token counts. The streaming path hands the
 * raw body to StreamParser inside a flow run on the IO dispatcher.
 */
package com.renveren.solme.data.remote

import com.renveren.solme.util.ImageUtils
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.util.FileLogger
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlin.text.RegexOption

/**
 * Converts UnifiedMessage to OpenAI wire format, including multimodal image parts.
 * Tool role messages are converted to role="tool" with tool_call_id.
 */
internal fun UnifiedMessage.toOpenAIChatMessage(includeReasoning: Boolean = false): OpenAIChatMessage {
    // Tool results carry only content and tool_call_id; assistant turns carry their tool calls and
    // send thinking as reasoning_content only when includeReasoning is true and tool calls exist;
    // other roles keep their own role name.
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
            // Without images, content stays a plain string; with any image, it becomes a list of
            // parts.
            if (images.isNullOrEmpty()) {
                OpenAIChatMessage(role = role, content = content)
            } else {
                val parts = mutableListOf<OpenAIContentPart>()
                // Blank text adds no part, so an image-only message sends image parts alone; for
                // example, text "hi" with two images gives three parts, text first.
                if (content.isNotBlank()) {
                    parts.add(OpenAIContentPart(type = "text", text = content))
                }
                // Each local path becomes a base64 data URL through ImageUtils, one part per image
                // in list order.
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
    // Every call is typed "function" and keeps its id, name and argument string unchanged.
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

object OpenAIClient : BaseLLMClient() {
    private const val TAG = "OpenAIClient"

    private const val TOOL_CHOICE_AUTO = "auto"
    private const val TOOL_CHOICE_NONE = "none"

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
        // The sanitized name is used for the request body and for both thinking decisions below.
        val safeModelName = sanitizeModelName(apiConfig.modelName)
        val activeThinkingConfig = resolveThinkingConfig(apiConfig, thinkingEnabled, safeModelName)
        // When true, assistant turns with tool calls echo their thinking back as
        // reasoning_content.
        val useDeepSeekThinking = supportsThinking(safeModelName)

        val openaiMessages = mutableListOf<OpenAIChatMessage>()
        if (system != null) openaiMessages += OpenAIChatMessage(role = "system", content = system)
        for (msg in messages) {
            openaiMessages += msg.toOpenAIChatMessage(useDeepSeekThinking)
        }

        // Reasoning effort for the resolved thinking config
        val reasoningEffort = resolveReasoningEffort(activeThinkingConfig, safeModelName, apiConfig)

        // A null tool list omits both tools and tool_choice; an empty list sends an empty tools
        // array but still omits tool_choice.
        val request = OpenAIRequest(
            model = safeModelName,
            messages = openaiMessages,
            maxTokens = maxTokens,
            temperature = apiConfig.temperature,
            topP = apiConfig.topP,
            frequencyPenalty = apiConfig.frequencyPenalty,
            presencePenalty = apiConfig.presencePenalty,
            seed = apiConfig.seed,
            stream = false,
            thinking = activeThinkingConfig,
            reasoningEffort = reasoningEffort,
            tools = tools?.toOpenAIToolDefs(),
            toolChoice = if (tools != null && tools.isNotEmpty()) (if (toolChoiceAuto) TOOL_CHOICE_AUTO else TOOL_CHOICE_NONE) else null
        )

        val fullUrl = buildOpenAIUrl(apiConfig.baseUrl)
        SolmeLog.d(TAG, "[$conversationId] OPENAI -> $fullUrl model=$safeModelName tools=${tools?.size} thinking=${activeThinkingConfig?.type} reasoningEffort=${reasoningEffort ?: "none"} configThinkingMode=${apiConfig.thinkingMode}")

        // This separate serialization only feeds the file log; Retrofit serializes the request
        // again for the wire.
        val requestJson = Gson().toJson(request)
        FileLogger.logApiRequest(fullUrl, requestJson, apiConfig.apiKey)

        // A blank key yields a null header, which Retrofit leaves out; otherwise the key is sent
        // as a Bearer token.
        val response = NetworkModule.openAIApi.chatCompletion(
            url = fullUrl,
            authorization = apiConfig.apiKey.takeIf { it.isNotBlank() }?.let { "Bearer $it" },
            request = request
        )
        val responseJson = Gson().toJson(response)
        // Status 200 is logged as a constant because a non-2xx reply makes chatCompletion throw
        // before this line.
        FileLogger.logApiResponse(fullUrl, responseJson, 200)

        // Only the first choice is read; with no choices there is no message, so content becomes
        // empty and tool calls null.
        val choice = response.choices?.firstOrNull()?.message
        val reasoningTokensCount = response.usage?.completionTokensDetails?.reasoningTokens ?: 0
        val tcalls = choice?.toolCalls?.map { UnifiedToolCall(id = it.id, name = it.function.name, arguments = it.function.arguments) }
        var replyContent = choice?.content ?: ""
        val rawContent = replyContent
        // Reasoning comes from the first non-null of reasoningContent, reasoning, thinking, then
        // the joined reasoningDetails texts; an empty join counts as no reasoning.
        var rci: String? = choice?.reasoningContent ?: choice?.reasoning ?: choice?.thinking ?: choice?.reasoningDetails?.joinToString("") { it.text ?: "" }?.ifEmpty { null }

        // Reply carried only in the reasoning text with special-token markers: strip them and use it as content
        if (replyContent.isNullOrBlank() && rci != null && rci.contains("｜end")) {
            // Every marker between the special brackets is removed and the rest trimmed; reasoning
            // is cleared so the same text is not returned twice.
            val cleanRci = rci.replace("<｜[^>]*｜>".toRegex(), "").trim()
            replyContent = cleanRci
            rci = null
        }

        // Check for content filter
        val finishReason = response.choices?.firstOrNull()?.finishReason
        if (finishReason == "content_filter") {
            // The fixed prefix is followed by the reply, else the raw reply, else the word
            // filtered when both are blank.
            replyContent = "内容被拦截：" + (if (replyContent.isBlank()) (if (rawContent.isBlank()) "filtered" else rawContent) else replyContent)
        }

        // Inline <think> block moves into the reasoning text
        if (rawContent.contains("<think>")) {
            // The lazy match stops at the first closing tag, or at the end for an unclosed tag;
            // for example, "<think>plan</think>Hi" gives content "Hi" and appends "plan" to the
            // reasoning.
            val thinkMatch = "<think>(.*?)(?:</think>|$)".toRegex(RegexOption.DOT_MATCHES_ALL).find(rawContent)
            if (thinkMatch != null) {
                val thinkContent = thinkMatch.groupValues[1]
                // Every think block is removed from the reply, but only the first block's text is
                // kept, appended to the reasoning without a separator.
                replyContent = replyContent.replace("<think>.*?(?:</think>|$)".toRegex(RegexOption.DOT_MATCHES_ALL), "").trim()
                rci = (rci ?: "") + thinkContent
            }
        }

        // Output tokens exclude reasoning tokens and are null when completion tokens are missing
        // or zero; for example, 120 completion and 80 reasoning tokens give 40.
        return RoundResult(
            content = replyContent,
            thinking = rci,
            toolCalls = tcalls,
            stopReason = finishReason,
            totalTokens = response.usage?.totalTokens,
            inputTokens = response.usage?.promptTokens,
            outputTokens = if (response.usage?.completionTokens != null && (response.usage?.completionTokens ?: 0) > 0)
                                    (response.usage?.completionTokens ?: 0) - reasoningTokensCount
                                else null,
            thinkingTokens = response.usage?.completionTokensDetails?.reasoningTokens,
            cachedTokens = response.usage?.promptTokensDetails?.cachedTokens
        )
    }

    fun buildOpenAIUrl(baseUrl: String): String {
        val normalized = normalizeBaseUrl(baseUrl)
        val trimmed = normalized.trimEnd('/')
        if (trimmed.endsWith("/chat/completions", ignoreCase = true)) return trimmed
        return if (trimmed.endsWith("/v1", ignoreCase = true)) {
            "$trimmed/chat/completions"
        } else {
            "$trimmed/v1/chat/completions"
        }
    }

    /**
     * The flow is cold, so nothing is sent until it is collected; flowOn runs the request and
     * parsing on the IO dispatcher, and any failure reaches the collector.
     */
    override fun sendStreamRequest(
        messages: List<UnifiedMessage>,
        system: String?,
        tools: List<UnifiedTool>?,
        thinkingEnabled: Boolean,
        maxTokens: Int,
        apiConfig: ApiConfig,
        conversationId: String?
    ): Flow<StreamChunk> = flow {
        val safeModelName = sanitizeModelName(apiConfig.modelName)
        val activeThinkingConfig = resolveThinkingConfig(apiConfig, thinkingEnabled, safeModelName)
        val useThinking = supportsThinking(safeModelName)

        val openaiMessages = mutableListOf<OpenAIChatMessage>()
        if (system != null) openaiMessages += OpenAIChatMessage(role = "system", content = system)
        for (msg in messages) {
            openaiMessages += msg.toOpenAIChatMessage(useThinking)
        }
        // Local configs send no stream_options; others ask for a usage chunk in the stream.
        val streamOptions = if (apiConfig.isLocal) null else StreamOptions(includeUsage = true)
        val reasoningEffort = resolveReasoningEffort(activeThinkingConfig, safeModelName, apiConfig)

        // Unlike sendRequest, tool_choice is always auto whenever tools are non-empty.
        val request = OpenAIRequest(
            model = safeModelName,
            messages = openaiMessages,
            maxTokens = maxTokens,
            temperature = apiConfig.temperature,
            topP = apiConfig.topP,
            frequencyPenalty = apiConfig.frequencyPenalty,
            presencePenalty = apiConfig.presencePenalty,
            seed = apiConfig.seed,
            stream = true,
            streamOptions = streamOptions,
            thinking = activeThinkingConfig,
            reasoningEffort = reasoningEffort,
            tools = tools?.toOpenAIToolDefs(),
            toolChoice = if (tools != null && tools.isNotEmpty()) "auto" else null
        )

        val fullUrl = buildOpenAIUrl(apiConfig.baseUrl)
        SolmeLog.d(TAG, "[$conversationId] OPENAI stream → $fullUrl model=$safeModelName tools=${tools?.size} thinking=${activeThinkingConfig?.type} reasoningEffort=${reasoningEffort ?: "none"} configThinkingMode=${apiConfig.thinkingMode}")

        val response = NetworkModule.openAIApi.chatCompletionStream(
            url = fullUrl,
            authorization = apiConfig.apiKey.takeIf { it.isNotBlank() }?.let { "Bearer $it" },
            request = request
        )
        StreamParser.parseOpenAIStream(response).collect { emit(it) }
    }.flowOn(Dispatchers.IO)
}
