/*
 * Defines a row of the circle_interactions table, keyed by a string id with explicit column names;
 * the DAO implementation binds and reads these fields in constructor order and stores read as 1 or
 * 0.
 */
package com.renveren.solme.data.local.circle

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The timestamp index backs the newest-first reads and the trim by timestamp.
 */
@Entity(
    tableName = "circle_interactions",
    indices = [Index(value = ["timestamp"])]
)
data class CircleInteractionEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(name = "moment_id") val momentId: String,
    @ColumnInfo(name = "moment_content") val momentContent: String,
    @ColumnInfo(name = "actor_id") val actorId: String,
    @ColumnInfo(name = "actor_name") val actorName: String,
    @ColumnInfo(name = "conversation_id") val conversationId: String,
    @ColumnInfo(name = "type") val type: String,
    @ColumnInfo(name = "interaction_content") val interactionContent: String,
    @ColumnInfo(name = "timestamp") val timestamp: Long,
    @ColumnInfo(name = "read") val read: Boolean,
)
