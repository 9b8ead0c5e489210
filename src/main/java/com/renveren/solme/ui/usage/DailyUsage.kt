package com.renveren.solme.ui.usage

/**
 * 单天 token 用量汇总。
 */
internal data class DailyUsage(
    val date: String,
    val inputTokens: Int,
    val outputTokens: Int,
    val thinkingTokens: Int,
    val totalTokens: Int
)
