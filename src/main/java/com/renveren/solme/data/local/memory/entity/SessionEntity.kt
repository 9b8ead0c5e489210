/*
 * Defines the Room table "sessions", keyed by a caller-supplied session_id string whose values
 * messages rows carry in their own session_id column.
 */
package com.renveren.solme.data.local.memory.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No foreign key joins this to messages, and msgCount is a plain stored column that code must keep
 * current itself.
 */
@Entity(tableName = "sessions")
data class SessionEntity(
    @PrimaryKey @ColumnInfo(name = "session_id") val sessionId: String,
    @ColumnInfo(name = "channel_type") val channelType: String = "solme",
    @ColumnInfo(name = "title") val title: String = "",
    @ColumnInfo(name = "context_start_seq") val contextStartSeq: Long = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "last_active") val lastActive: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "msg_count") val msgCount: Int = 0
)
