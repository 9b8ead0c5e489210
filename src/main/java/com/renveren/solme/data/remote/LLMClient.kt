package com.renveren.solme.data.remote

import com.renveren.solme.agent.AgentResult
import com.renveren.solme.agent.ToolCallInfo
import com.renveren.solme.data.model.ApiConfig
import kotlinx.coroutines.flow.Flow

/**
 * 统一的 LLM 客户端接口，由 OpenAIClient / AnthropicClient 实现。
 */
interface LLMClient {

    /** 单轮非流式对话 */
    suspend fun chat(
        messages: List<UnifiedMessage>,
        system: String?,
        apiConfig: ApiConfig,
        maxTokens: Int,
        thinkingEnabled: Boolean = false,
    ): ChatResult

    /** 非流式多轮工具调用对话 */
    suspend fun chatWithTools(
        messages: List<UnifiedMessage>,
        tools: List<UnifiedTool>,
        apiConfig: ApiConfig,
        conversationId: String,
        maxRounds: Int,
        thinkingEnabled: Boolean,
        executor: suspend (String, String) -> String,
        onToolCall: ((ToolCallInfo) -> Unit)?,
    ): AgentResult

    /** 流式多轮工具调用对话 */
    fun chatWithToolsStream(
        messages: List<UnifiedMessage>,
        tools: List<UnifiedTool>,
        apiConfig: ApiConfig,
        conversationId: String,
        maxRounds: Int,
        thinkingEnabled: Boolean,
        executor: suspend (String, String) -> String,
        onToolCall: ((ToolCallInfo) -> Unit)?,
    ): Flow<StreamEvent>
}
