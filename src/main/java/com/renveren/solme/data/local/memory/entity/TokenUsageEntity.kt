package com.renveren.solme.data.local.memory.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Token 用量记录 — 每次 LLM 调用的 token 消耗 */
@Entity(
    tableName = "token_usage",
    indices = [Index(value = ["conversation_id"]), Index(value = ["created_at"])]
)
data class TokenUsageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,

    @ColumnInfo(name = "conversation_id") val conversationId: String,
    @ColumnInfo(name = "model") val model: String,
    /** 本次调用归属的 LLM Config ID */
    @ColumnInfo(name = "config_id") val configId: String = "",

    @ColumnInfo(name = "input_tokens") val inputTokens: Int = 0,
    @ColumnInfo(name = "output_tokens") val outputTokens: Int = 0,
    @ColumnInfo(name = "thinking_tokens") val thinkingTokens: Int? = null,  // 思考 token
    @ColumnInfo(name = "total_tokens") val totalTokens: Int = 0,
    @ColumnInfo(name = "cached_tokens") val cachedTokens: Int = 0,        // prompt cache 命中 token

    // ── 累积输入 vs 最后一次 API 调用的 token（区分多轮工具调用）──
    @ColumnInfo(name = "last_input_tokens") val lastInputTokens: Int? = null,
    @ColumnInfo(name = "last_cached_tokens") val lastCachedTokens: Int? = null,

    @ColumnInfo(name = "source") val source: String = "chat",
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
)
