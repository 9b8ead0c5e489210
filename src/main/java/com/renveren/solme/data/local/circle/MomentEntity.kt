/*
 * Describes one row of the moments table: a text id primary key, author fields, content, two
 * nullable text fields, a Long created_at, conversation and ta ids, and a hidden flag.
 */
package com.renveren.solme.data.local.circle

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The indices cover the columns that MomentDao filters, sorts or deletes by: conversation_id,
 * created_at and ta_id.
 */
@Entity(
    tableName = "moments",
    indices = [Index(value = ["conversation_id"]), Index(value = ["created_at"]), Index(value = ["ta_id"])]
)
data class MomentEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "author_id") val authorId: String,
    @ColumnInfo(name = "author_type") val authorType: String,
    @ColumnInfo(name = "author_name") val authorName: String,
    @ColumnInfo(name = "author_avatar") val authorAvatar: String,
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "thinking") val thinking: String?,
    @ColumnInfo(name = "os_prompt") val osPrompt: String?,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "conversation_id") val conversationId: String,
    @ColumnInfo(name = "ta_id") val taId: String,
    @ColumnInfo(name = "hidden") val hidden: Boolean
)
