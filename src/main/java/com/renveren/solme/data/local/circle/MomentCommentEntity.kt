/*
 * Defines the Room row for the moment_comments table, with id as the primary key and an index on
 * moment_id, the column that MomentCommentDao_Impl filters on in its IN lookups and deletes.
 * thinking and os_prompt are the only nullable columns.
 */
package com.renveren.solme.data.local.circle

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "moment_comments",
    indices = [Index(value = ["moment_id"])]
)
data class MomentCommentEntity(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "moment_id") val momentId: String,
    @ColumnInfo(name = "author_id") val authorId: String,
    @ColumnInfo(name = "author_type") val authorType: String,
    @ColumnInfo(name = "author_name") val authorName: String,
    @ColumnInfo(name = "content") val content: String,
    @ColumnInfo(name = "thinking") val thinking: String?,
    @ColumnInfo(name = "os_prompt") val osPrompt: String?,
    @ColumnInfo(name = "created_at") val createdAt: Long,
    @ColumnInfo(name = "parent_comment_id") val parentCommentId: String
)
