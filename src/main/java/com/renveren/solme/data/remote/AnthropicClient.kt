package com.renveren.solme.data.remote

import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.util.FileLogger
import com.renveren.solme.util.SolmeLog
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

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
        conversationId: String
    ): RoundResult {
        val modelName = sanitizeModelName(apiConfig.modelName)
        val anthropicMessages = toAnthropicMessages(messages)

        // Anthropic puts system prompt in a top-level field, NOT in messages[].
        val sysBlocks = buildSystemBlocks(system)

        val anthropicTools = tools?.let { toAnthropicToolDefs(it) }
        // tool_choice is set only when tools is non-empty; "any" makes the model call some tool
        // instead of answering in text.
        val toolChoice = when {
            tools.isNullOrEmpty() -> null
            toolChoiceAuto -> AnthropicToolChoice(type = "auto")
            else -> AnthropicToolChoice(type = "any")
        }

        val request = AnthropicRequest(
            model = modelName,
            max_tokens = maxTokens,
            messages = anthropicMessages,
            system = sysBlocks,
            tools = anthropicTools,
            tool_choice = toolChoice
        )

        val url = buildAnthropicUrl(apiConfig.baseUrl)
        SolmeLog.d(TAG, "[${conversationId}] ANTHROPIC -> $url model=$modelName tools=${tools?.size}")
        FileLogger.logApiRequest(url, Gson().toJson(request), apiConfig.apiKey)

        // A blank key is sent as null so Retrofit leaves out the x-api-key header instead of
        // sending an empty one.
        val response = NetworkModule.anthropicApi.chatCompletion(url, apiConfig.apiKey.ifBlank { null }, request = request)
        // Status is logged as 200 because the suspend call throws on a non-success response before
        // reaching here.
        FileLogger.logApiResponse(url, Gson().toJson(response), 200)

        val textBuilder = StringBuilder()
        val thinkingBuilder = StringBuilder()
        val toolCalls = mutableListOf<UnifiedToolCall>()

        // Text and thinking pieces are joined in response order; other block types are ignored.
        response.content?.forEach { block ->
            when (block.type) {
                "text" -> block.text?.let { textBuilder.append(it) }
                "thinking" -> block.thinking?.let { thinkingBuilder.append(it) }
                "tool_use" -> {
                    // A tool_use block lacking an id or name is skipped; return@forEach moves on
                    // to the next block only.
                    val id = block.id ?: return@forEach
                    val name = block.name ?: return@forEach
                    // Missing input is serialized as an empty JSON object rather than null.
                    val argsJson = Gson().toJson(block.input ?: emptyMap<String, Any>())
                    toolCalls.add(UnifiedToolCall(id, name, argsJson))
                }
            }
        }

        var finalContent = textBuilder.toString()
        // A refusal is reported in the content instead of leaving it empty.
        if (response.stopReason == "refusal") {
            finalContent = "内容被拦截：${finalContent.ifBlank { "filtered" }}"
        }
        // Anthropic's input_tokens = non-cached input only; total input = input + cache_read + cache_creation.
        val promptTokens = (response.usage?.inputTokens ?: 0) +
            (response.usage?.cacheReadInputTokens ?: 0) +
            (response.usage?.cacheCreationInputTokens ?: 0)
        val outputTokens = response.usage?.outputTokens ?: 0
        // Zero counts become null. Example: input 100, cache read 900 and output 50 give
        // inputTokens 1000 and totalTokens 1050.
        return RoundResult(
            content = finalContent,
            thinkingContent = thinkingBuilder.toString().ifBlank { null },
            toolCalls = toolCalls.ifEmpty { null },
            stopReason = response.stopReason,
            totalTokens = if (promptTokens > 0 || outputTokens > 0) promptTokens + outputTokens else null,
            inputTokens = promptTokens.takeIf { it > 0 },
            outputTokens = outputTokens.takeIf { it > 0 },
            null,
            cacheReadInputTokens = response.usage?.cacheReadInputTokens
        )
    }

    override fun sendStreamRequest(
        messages: List<UnifiedMessage>,
        system: String?,
        tools: List<UnifiedTool>?,
        thinkingEnabled: Boolean,
        maxTokens: Int,
        apiConfig: ApiConfig,
        conversationId: String
    ): Flow<StreamChunk> = flow {
        val modelName = sanitizeModelName(apiConfig.modelName)
        val anthropicMessages = toAnthropicMessages(messages)
        val sysBlocks = buildSystemBlocks(system)
        // Streaming always uses "auto" tool choice; there is no forced-tool option here.
        val request = AnthropicRequest(
            model = modelName,
            max_tokens = maxTokens,
            messages = anthropicMessages,
            system = sysBlocks,
            stream = true,
            tools = tools?.let { toAnthropicToolDefs(it) },
            tool_choice = if (tools.isNullOrEmpty()) null else AnthropicToolChoice(type = "auto")
        )

        val url = buildAnthropicUrl(apiConfig.baseUrl)
        SolmeLog.d(TAG, "[${conversationId}] ANTHROPIC stream → $url model=${modelName} tools=${tools?.size}")
        val body = NetworkModule.anthropicApi.chatCompletionStream(url, apiConfig.apiKey.ifBlank { null }, request = request)
        // flowOn(Dispatchers.IO) runs the request and the parsing off the collector's thread.
        StreamParser.parseAnthropicStream(body).collect { emit(it) }
    }.flowOn(Dispatchers.IO)
}
