package com.renveren.solme.data.remote

import com.renveren.solme.agent.AgentResult
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.util.SolmeLog
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Abstract base class for LLM API clients.
 *
 * Sub-classes implement: sendRequest(), sendStreamRequest()
 * Shared: chat, agent loops, tool-result compaction.
 */
abstract class BaseLLMClient : LLMClient {

    // ============================================================
    //  CONSTANTS (shared across all providers)
    // ============================================================

    companion object {
        private const val TAG = "BaseLLMClient"
        /**
         * Error and filter results start with these prefixes, so callers can tell them apart from
         * a real reply. Editing the text changes what any prefix check matches.
         */
        const val REQUEST_FAILED_PREFIX = "请求失败："
        const val CONTENT_FILTER_PREFIX = "内容被拦截："
        const val EMPTY_REPLY = "（AI 暂时没有回复，请重试）"

        /** A reply that is one of the failures above (or blank) rather than text from the model. */
        fun isFailedReply(text: String): Boolean =
            text.startsWith(REQUEST_FAILED_PREFIX) || text.startsWith(CONTENT_FILTER_PREFIX) ||
                text.isBlank() || text == EMPTY_REPLY

        /** Default maximum rounds for the agent loop. */
        private const val DEFAULT_MAX_ROUNDS = 5
        /** Insert a warning message after this many consecutive stagnant rounds. */
        private const val LOOP_HINT_THRESHOLD = 3
        /** Stop the agent loop after this many consecutive stagnant rounds. */
        private const val LOOP_STOP_THRESHOLD = 5
        /** Minimum visual display time for a tool card (ms).
         *  The latest "running" card stays visible for at least this long
         *  before being replaced by results. */
        private const val MIN_VISIBLE_RUNNING_MS = 500L
    }

    // ============================================================
    //  CONTEXT HELPERS
    // ============================================================

    protected fun estimateCurrentTokens(messages: List<UnifiedMessage>): Int =
        ContextLimit.estimateMessagesTokens(messages)

    /**
     * Compact old tool results ONLY when current conversation tokens
     * exceed the safety threshold.
     *
     * @param messages current conversation
     * @param contextWindow model's context size (in tokens)
     * @return messages with old tool results compacted, or unchanged
     */
    internal fun compactToolResultsIfOverLimit(
        messages: List<UnifiedMessage>,
        contextWindow: Int
    ): List<UnifiedMessage> {
        // A non-positive window means the size is unknown, so no compaction is attempted.
        if (contextWindow <= 0) return messages
        // Leaves 2000 tokens of headroom with a floor of 1000. A window of 8000 gives 6000, and a
        // window of 2500 gives 1000 rather than 500.
        val threshold = (contextWindow - 2000).coerceAtLeast(1000)

        val tokens = estimateCurrentTokens(messages)
        if (tokens <= threshold) return messages

        // Collect all tool-role message indices, oldest first
        val toolIndices = messages.withIndex()
            .filter { it.value.role == "tool" }
            .map { it.index }

        // With a single tool result there is nothing older to trim, even when over the limit.
        if (toolIndices.size < 2) return messages

        // Keep up to the 5 most recent tool results; always compact at least one
        val keepRecent = 5.coerceAtMost(toolIndices.size)
        // Eight tool results keep 5 and compact 3. Three tool results keep 3, but the count is
        // raised to compact 1, so the oldest still goes.
        val compactCount = (toolIndices.size - keepRecent).coerceAtLeast(1)
        if (compactCount <= 0) return messages

        // toolIndices is in message order, so take() picks the oldest ones.
        val indicesToRemove = toolIndices.take(compactCount)
        val summary = "[已修剪旧工具结果 $compactCount 条，最新保留 ${toolIndices.size - compactCount} 条]"

        // Replace the FIRST removed tool message with a compaction marker;
        // drop subsequent ones.
        val result = mutableListOf<UnifiedMessage>()
        // One system marker stands in for all removed results and sits where the oldest removed
        // one was. All other messages keep their relative order.
        var inserted = false
        for ((idx, msg) in messages.withIndex()) {
            if (idx in indicesToRemove) {
                if (!inserted) {
                    result.add(UnifiedMessage("system", summary))
                    inserted = true
                }
                // skip further compacted messages
            } else {
                result.add(msg)
            }
        }

        // The result is not rechecked against the threshold and may still exceed it.
        SolmeLog.w(TAG, "Agent loop compacted $compactCount tool results, " +
                "tokens $tokens -> ${estimateCurrentTokens(result)}")
        return result
    }

    /**
     * Send a request with tools disabled (for the forced final-round request).
     */
    internal suspend fun sendNoToolsRequest(
        messages: List<UnifiedMessage>,
        thinkingEnabled: Boolean,
        maxTokens: Int,
        apiConfig: ApiConfig,
        conversationId: String?
    ): AgentResult {
        // No system prompt and no tools are sent, so this round can only answer in text.
        val round = sendRequest(messages, null, null, false, thinkingEnabled, maxTokens, apiConfig, conversationId)
        // Blank content becomes EMPTY_REPLY, so the returned content is never blank.
        return AgentResult(
            content = round.content.ifBlank { EMPTY_REPLY },
            thinking = round.thinking,
            tokenCount = round.totalTokens,
            inputTokens = round.inputTokens,
            outputTokens = round.outputTokens,
            thinkingTokens = round.thinkingTokens,
            cachedTokens = round.cachedTokens
        )
    }

    // ============================================================
    //  MD5 HASH
    // ============================================================

    internal fun md5(text: String): String {
        // A fresh MessageDigest per call, since instances hold state and are not thread-safe.
        // Output is 32 lowercase hex chars from the UTF-8 bytes.
        val md = MessageDigest.getInstance("MD5")
        return md.digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    // ============================================================
    //  ABSTRACT REQUEST/STREAM API (implemented per-provider)
    // ============================================================

    /**
     * Non-streaming request. One call = one API round (may return tool_calls).
     * Provider maps UnifiedMessage/UnifiedTool to its own wire format internally.
     */
    internal abstract suspend fun sendRequest(
        messages: List<UnifiedMessage>,
        system: String?,
        tools: List<UnifiedTool>?,
        toolChoiceAuto: Boolean,
        thinkingEnabled: Boolean,
        maxTokens: Int,
        apiConfig: ApiConfig,
        conversationId: String?
    ): RoundResult

    /**
     * Streaming request. Returns a Flow of parsed StreamChunks.
     * Each provider parses its own streaming wire format
     * into the unified StreamChunk sequence.
     */
    internal abstract fun sendStreamRequest(
        messages: List<UnifiedMessage>,
        system: String?,
        tools: List<UnifiedTool>?,
        thinkingEnabled: Boolean,
        maxTokens: Int,
        apiConfig: ApiConfig,
        conversationId: String?
    ): Flow<StreamChunk>

    // ============================================================
    //  SHARED CHAT / AGENT LOOP API
    // ============================================================

    /**
     * Non-streaming, no tool calls.
     */
    override suspend fun chat(
        messages: List<UnifiedMessage>,
        system: String?,
        apiConfig: ApiConfig,
        maxTokens: Int,
        thinkingEnabled: Boolean
    ): ChatResult {
        // Runs the blocking request on the IO dispatcher instead of the caller's thread.
        return withContext(Dispatchers.IO) {
            try {
                val round = sendRequest(messages, system, null, false, thinkingEnabled, maxTokens, apiConfig, "chat")
                ChatResult(
                    content = round.content,
                    thinking = round.thinking,
                    stopReason = round.stopReason,
                    totalTokens = round.totalTokens,
                    inputTokens = round.inputTokens,
                    outputTokens = round.outputTokens,
                    thinkingTokens = round.thinkingTokens,
                    cachedTokens = round.cachedTokens
                )
            } catch (e: Exception) {
                // Failures are returned, not thrown. The content is REQUEST_FAILED_PREFIX plus the
                // message, or "未知错误" when the message is null.
                SolmeLog.e(TAG, "chat() failed: ${e.message}", e)
                ChatResult(content = "$REQUEST_FAILED_PREFIX${e.message ?: "未知错误"}")
            }
        }
    }

    /**
     * Non-streaming agent loop with tool calls.
     */
    override suspend fun chatWithTools(
        messages: List<UnifiedMessage>,
        tools: List<UnifiedTool>,
        apiConfig: ApiConfig,
        conversationId: String,
        maxRounds: Int,
        thinkingEnabled: Boolean,
        executor: suspend (String, String) -> String,
        onToolCall: ((ToolCallInfo) -> Unit)?
    ): AgentResult = withContext(Dispatchers.IO) {
        chatWithToolsLoop(
            messages, tools, maxRounds, conversationId,
            thinkingEnabled, apiConfig, onToolCall, executor
        )
    }

    /**
     * Streaming agent loop with tool calls.
     */
    override fun chatWithToolsStream(
        messages: List<UnifiedMessage>,
        tools: List<UnifiedTool>,
        apiConfig: ApiConfig,
        conversationId: String,
        maxRounds: Int,
        thinkingEnabled: Boolean,
        executor: suspend (String, String) -> String,
        onToolCall: ((ToolCallInfo) -> Unit)?
    ): Flow<StreamEvent> = flow {
        // flowOn moves the loop body, its requests and executor calls onto IO. Collectors still
        // receive events on their own context.
        emitAll(chatWithToolsStream(
            messages, tools, maxRounds, conversationId, thinkingEnabled,
            apiConfig, executor, onToolCall
        ))
    }.flowOn(Dispatchers.IO)
}
