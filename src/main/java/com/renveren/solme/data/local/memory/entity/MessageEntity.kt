package com.renveren.solme.data.local.memory.entity

/**
 * Token, thinking, image and sticker fields default to null; createdAt reads the clock at
 * construction, and copy() keeps it unless it is passed again.
 */
data class MessageEntity(
    val id: Long = 0,
    val sessionId: String,
    val seq: Long,
    val role: String,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
    val tokenCount: Int? = null,
    val inputTokens: Int? = null,       // 输入 token
    val outputTokens: Int? = null,      // 输出 token
    val thinkingTokens: Int? = null,    // 思考消耗的 token
    val thinkingContent: String? = null, // 思考过程文本
    val thinkingDurationMs: Long? = null, // 思考耗时
    val osContent: String? = null,      // 操作记录
    val images: String? = null,
    val messageType: String = "normal",
    val stickerId: String? = null       // 表情包 ID
)
