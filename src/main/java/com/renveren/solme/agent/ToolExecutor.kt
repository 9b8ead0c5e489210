package com.renveren.solme.agent

import com.renveren.solme.R
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.remote.LLMClientFactory
import com.renveren.solme.data.remote.OpenAIChatMessage
import com.renveren.solme.util.SolmeLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tool-aware chat execution. Builds on the data-layer LLM service APIs.
 */
object ToolExecutor {

    /**
     * Log tag shared by every error this object writes.
     */
    private const val TAG = "ToolExecutor"
    private const val DEFAULT_MAX_ROUNDS = 5

    /**
     * Execute a chat request with tool support.
     *
     * If tools are provided, runs an agentic loop with the LLM.
     * Otherwise, performs a regular chat completion.
     *
     * @param messages The conversation messages.
     * @param tools List of tools available to the LLM.
     * @param apiConfig API endpoint configuration.
     * @param context Tool context passed to each tool.
     * @param conversationId Correlation id for session logs.
     * @param maxRounds Maximum tool-call rounds (default: 5).
     * @param onToolCall Optional callback passed on to the client for each tool call.
     * @return AgentResult containing content, thinking, token counts, and usage data.
     */
    suspend fun executeWithTools(
        messages: List<OpenAIChatMessage>,
        tools: List<Tool>,
        apiConfig: ApiConfig,
        context: ToolContext,
        conversationId: String,
        maxRounds: Int = DEFAULT_MAX_ROUNDS,
        thinkingEnabled: Boolean = false,
        onToolCall: ((ToolCallInfo) -> Unit)? = null
    ): AgentResult = withContext(Dispatchers.IO) {
        // An empty tool list skips the agent loop, so maxRounds and onToolCall have no effect on
        // this path.
        if (tools.isEmpty()) {
            // No tools — simple chat completion
            val client = LLMClientFactory.get(apiConfig.apiType)
            val unifiedMessages = messages.map { it.toUnified() }
            val result = try {
                // Only the first system message becomes the system prompt; every system message is
                // removed from the list sent as turns.
                client.chat(
                    unifiedMessages.filter { it.role != "system" },
                    unifiedMessages.find { it.role == "system" }?.content,
                    apiConfig,
                    maxTokens = apiConfig.maxTokens,
                    thinkingEnabled = thinkingEnabled
                )
            } catch (e: Exception) {
                SolmeLog.e(TAG, "[$conversationId] no-tools chat failed", e)
                // Failures come back as an AgentResult whose content is the localized error text,
                // so this exception never reaches the caller.
                return@withContext AgentResult(context.appContext.getString(R.string.chat_request_failed, e.message ?: context.appContext.getString(R.string.common_unknown_error)), null, null)
            }
            // A blank reply is replaced with a retry hint. There is a single request, so
            // lastInputTokens equals inputTokens.
            AgentResult(
                content = result.content.ifBlank { context.appContext.getString(R.string.chat_empty_reply_retry) },
                thinking = result.thinking,
                tokenCount = result.totalTokens,
                inputTokens = result.inputTokens,
                outputTokens = result.outputTokens,
                thinkingTokens = result.thinkingTokens,
                lastInputTokens = result.inputTokens,
                cachedTokens = result.cachedTokens
            )
        } else {
            // Tool-use path
            val client = LLMClientFactory.get(apiConfig.apiType)
            val unifiedMessages = messages.map { it.toUnified() }
            val unifiedTools = tools.map { it.toUnified() }

            // Every outcome becomes a string and this lambda never throws. Unknown tools,
            // unsuccessful results and exceptions turn into "Error:" text, which the client
            // receives in place of a result.
            val toolExecutor: suspend (String, String) -> String = { name, args ->
                val tool = ToolRegistry.getTool(name)
                if (tool == null) "Error: Unknown tool: $name"
                else {
                    try {
                        val result = tool.execute(args, context)
                        // If an unsuccessful result has a null error, the text falls back to "tool
                        // failed".
                        if (result.success) result.content else "Error: ${result.error ?: "tool failed"}"
                    } catch (e: Exception) {
                        SolmeLog.e(TAG, "[$conversationId] tool $name execution failed", e)
                        "Error: Tool execution failed: ${e.message ?: e.toString()}"
                    }
                }
            }

            try {
                client.chatWithTools(
                    messages = unifiedMessages,
                    tools = unifiedTools,
                    apiConfig = apiConfig,
                    conversationId = conversationId,
                    maxRounds = maxRounds,
                    thinkingEnabled = thinkingEnabled,
                    executor = toolExecutor,
                    onToolCall = onToolCall
                )
            } catch (e: Exception) {
                SolmeLog.e(TAG, "[$conversationId] chatWithTools failed", e)
                // Any failure of the tool loop yields only this error result; nothing produced by
                // earlier rounds is returned.
                AgentResult(context.appContext.getString(R.string.chat_request_failed, e.message ?: context.appContext.getString(R.string.common_unknown_error)), null, null)
            }
        }
    }
}
