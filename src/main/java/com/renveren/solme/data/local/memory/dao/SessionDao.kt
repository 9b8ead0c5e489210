/*
 * Declares reads and writes of the sessions table, one row per session_id. get, upsert and update
 * work on whole rows. Narrow updates adjust the context_start_seq watermark, the last activity
 * time and the message count.
 */
package com.renveren.solme.data.local.memory.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import com.renveren.solme.data.local.memory.entity.SessionEntity

@Dao
interface SessionDao {

    /** Returns null when the session doesn't exist. */
    @Query("SELECT * FROM sessions WHERE session_id = :sessionId")
    suspend fun get(sessionId: String): SessionEntity?

    @Upsert
    suspend fun upsert(session: SessionEntity)

    /**
     * Changes an existing row only and never creates one.
     */
    @Update
    suspend fun update(session: SessionEntity)

    /** Sets the context-load watermark; returns the number of sessions changed (0 or 1). */
    @Query("UPDATE sessions SET context_start_seq = :seq, last_active = :time WHERE session_id = :sessionId")
    suspend fun moveWatermark(sessionId: String, seq: Long, time: Long): Int

    /**
     * Both values are stored as given; msg_count is replaced, not incremented.
     */
    @Query("UPDATE sessions SET last_active = :time, msg_count = :msgCount WHERE session_id = :sessionId")
    suspend fun touch(sessionId: String, time: Long, msgCount: Int)

    @Query("DELETE FROM sessions WHERE session_id = :sessionId")
    suspend fun delete(sessionId: String)
}
