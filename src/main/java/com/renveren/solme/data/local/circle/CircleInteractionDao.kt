/*
 * Declares the queries on circle_interactions: a replacing insert, newest-first reads, a bulk
 * read-flag update, deletes by moment, actor or conversation, and trimming to the newest rows.
 */
package com.renveren.solme.data.local.circle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CircleInteractionDao {
    /**
     * An existing id is replaced rather than duplicated.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(interaction: CircleInteractionEntity)

    @Query("SELECT * FROM circle_interactions ORDER BY timestamp DESC")
    fun getAll(): List<CircleInteractionEntity>

    @Query("SELECT * FROM circle_interactions WHERE read = 0 ORDER BY timestamp DESC")
    fun getUnread(): List<CircleInteractionEntity>

    @Query("UPDATE circle_interactions SET read = 1")
    fun markAllRead()

    /**
     * An empty list expands to IN (), which matches nothing.
     */
    @Query("DELETE FROM circle_interactions WHERE moment_id IN (:momentIds)")
    fun deleteByMomentIds(momentIds: List<String>)

    @Query("DELETE FROM circle_interactions WHERE moment_id = :momentId")
    fun deleteByMomentId(momentId: String)

    /**
     * Deletes rows matching either argument.
     */
    @Query("DELETE FROM circle_interactions WHERE actor_id = :actorId OR conversation_id = :conversationId")
    fun deleteByActorOrConversation(actorId: String, conversationId: String)

    /**
     * Keeps the limit newest rows by timestamp; limit 0 deletes all rows, and in SQLite a negative
     * limit means no limit, so nothing is removed.
     */
    @Query("DELETE FROM circle_interactions WHERE id NOT IN (SELECT id FROM circle_interactions ORDER BY timestamp DESC LIMIT :limit)")
    fun trimToLimit(limit: Int)
}
