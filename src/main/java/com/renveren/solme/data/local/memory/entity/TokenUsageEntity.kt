package com.renveren.solme.data.local.memory.entity

/** Token 用量记录 — 每次 LLM 调用的 token 消耗 */
data class TokenUsageEntity(
    val id: Long = 0,

    val conversationId: String,
    val model: String,
    /** 本次调用归属的 LLM Config ID */
    val configId: String = "",

    val inputTokens: Int = 0,
    val outputTokens: Int = 0,
    val thinkingTokens: Int? = null,  // 思考 token
    val totalTokens: Int = 0,
    val cachedTokens: Int = 0,        // prompt cache 命中 token

    // ── 累积输入 vs 最后一次 API 调用的 token（区分多轮工具调用）──
    val lastInputTokens: Int? = null,
    val lastCachedTokens: Int? = null,

    val source: String = "chat",
    val createdAt: Long = System.currentTimeMillis(),
)
