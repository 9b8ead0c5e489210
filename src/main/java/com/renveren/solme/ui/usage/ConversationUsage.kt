package com.renveren.solme.ui.usage

/**
 * 单条对话的 token 用量汇总。
 */
internal data class ConversationUsage(
    val conversationId: String,
    val inputTokens: Int,
    val outputTokens: Int,
    val thinkingTokens: Int,
    val totalTokens: Int,
    val miscTokens: Int = 0
)
