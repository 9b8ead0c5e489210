package com.renveren.solme.data.local.memory.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on (session_id, seq) lets no two rows in one session share a seq, so callers
 * must number each session's messages distinctly; it also speeds lookups by session in seq order.
 */
@Entity(
    tableName = "messages",
    indices = [Index(value = ["session_id", "seq"], unique = true)]
)
/**
 * Leaving id at 0 lets Room generate the key on insert; createdAt defaults to construction time in
 * milliseconds, not insert time.
 */
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "seq") val seq: Long,
    @ColumnInfo(name = "role") val role: String,
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "token_count") val tokenCount: Int? = null,
    @ColumnInfo(name = "input_tokens") val inputTokens: Int? = null,       // 输入 token
    @ColumnInfo(name = "output_tokens") val outputTokens: Int? = null,      // 输出 token
    @ColumnInfo(name = "thinking_tokens") val thinkingTokens: Int? = null,    // 思考消耗的 token
    @ColumnInfo(name = "thinking_content") val thinkingContent: String? = null, // 思考过程文本
    @ColumnInfo(name = "thinking_duration_ms") val thinkingDurationMs: Long? = null, // 思考耗时
    @ColumnInfo(name = "os_content") val osContent: String? = null,      // 操作记录
    @ColumnInfo(name = "images") val images: String? = null,
    @ColumnInfo(name = "message_type") val messageType: String = "normal",
    @ColumnInfo(name = "sticker_id") val stickerId: String? = null       // 表情包 ID
)
