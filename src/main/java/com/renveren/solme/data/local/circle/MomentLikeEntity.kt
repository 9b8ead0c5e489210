/*
 * Defines the Room row for one like on a moment, stored in moment_likes; only thinking and
 * osPrompt may be null.
 */
package com.renveren.solme.data.local.circle

import androidx.room.ColumnInfo
import androidx.room.Entity

// ── 点赞 ────────────────────────────────────────────────
/**
 * 点赞记录表。
 */
@Entity(
    tableName = "moment_likes",
    primaryKeys = ["moment_id", "author_id"],
)
/**
 * The composite key (moment_id, author_id) allows one like per author per moment, so a repeat
 * insert with INSERT OR REPLACE overwrites the earlier row.
 */
data class MomentLikeEntity(
    /** 被点赞的朋友圈 ID */
    @ColumnInfo(name = "moment_id") val momentId: String,
    /** 点赞者 ID */
    @ColumnInfo(name = "author_id") val authorId: String,
    /** 点赞者类型 */
    @ColumnInfo(name = "author_type") val authorType: String,
    /** 点赞者展示名 */
    @ColumnInfo(name = "author_name") val authorName: String,
    /** 点赞时的思考内容 */
    @ColumnInfo(name = "thinking") val thinking: String?,
    /** 点赞时的系统提示词 */
    @ColumnInfo(name = "os_prompt") val osPrompt: String?,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
