/*
 * Declares every query on the messages table. Inserts either abort or ignore on conflict. Reads
 * select a session's rows by seq window in ascending or descending order. Updates and deletes are
 * addressed by row id or by session.
 */
package com.renveren.solme.data.local.memory.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renveren.solme.data.local.memory.entity.MessageEntity

/**
 * Messages of a workspace's sessions. Within one session seq is unique (index on session_id, seq),
 * so insertIgnore skips a row whose seq is already taken.
 */
@Dao
interface MessageDao {

    /**
     * A row whose (session_id, seq) pair is already taken throws instead of being stored; the
     * result is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(message: MessageEntity): Long

    /** Returns -1 when the row was skipped because of a conflict. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(message: MessageEntity): Long

    /**
     * Ids come back in list order, and a single duplicate seq makes the call throw.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertAll(messages: List<MessageEntity>): List<Long>

    @Query("SELECT * FROM messages WHERE session_id = :sessionId ORDER BY seq ASC")
    suspend fun getAllBySession(sessionId: String): List<MessageEntity>

    /**
     * Newest first: with seqs 1 to 10 and a limit of 3, the result is 10, 9, 8.
     */
    @Query("SELECT * FROM messages WHERE session_id = :sessionId ORDER BY seq DESC LIMIT :limit")
    suspend fun getRecentBySessionDesc(sessionId: String, limit: Int): List<MessageEntity>

    /**
     * Pages backwards with an exclusive beforeSeq. Passing the smallest seq of the previous page
     * (8) with a limit of 3 yields 7, 6, 5.
     */
    @Query("SELECT * FROM messages WHERE session_id = :sessionId AND seq < :beforeSeq ORDER BY seq DESC LIMIT :limit")
    suspend fun getBeforeSeqDesc(sessionId: String, beforeSeq: Long, limit: Int): List<MessageEntity>

    /**
     * startSeq is inclusive: startSeq 4 returns seq 4 and every later seq.
     */
    @Query("SELECT * FROM messages WHERE session_id = :sessionId AND seq >= :startSeq ORDER BY seq ASC")
    suspend fun getFromSeq(sessionId: String, startSeq: Long): List<MessageEntity>

    /**
     * endSeq is exclusive, so the row at endSeq itself is left out.
     */
    @Query("SELECT * FROM messages WHERE session_id = :sessionId AND seq < :endSeq ORDER BY seq ASC")
    suspend fun getBeforeSeq(sessionId: String, endSeq: Long): List<MessageEntity>

    /**
     * A half-open window, also used by deleteRange: fromSeq 3 and toSeq 6 cover seqs 3, 4 and 5,
     * and equal bounds cover nothing.
     */
    @Query("SELECT * FROM messages WHERE session_id = :sessionId AND seq >= :fromSeq AND seq < :toSeq ORDER BY seq ASC")
    suspend fun getRange(sessionId: String, fromSeq: Long, toSeq: Long): List<MessageEntity>

    /**
     * Null when the session has no messages, since MAX over no rows is NULL.
     */
    @Query("SELECT MAX(seq) FROM messages WHERE session_id = :sessionId")
    suspend fun getMaxSeq(sessionId: String): Long?

    @Query("SELECT COUNT(*) FROM messages WHERE session_id = :sessionId")
    suspend fun count(sessionId: String): Int

    /**
     * Looks up by the autoincrement row id, not by seq.
     */
    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun getById(id: Long): MessageEntity?

    @Query("SELECT * FROM messages WHERE session_id = :sessionId ORDER BY seq DESC LIMIT 1")
    suspend fun getLastBySession(sessionId: String): MessageEntity?

    @Query("DELETE FROM messages WHERE session_id = :sessionId AND seq >= :fromSeq AND seq < :toSeq")
    suspend fun deleteRange(sessionId: String, fromSeq: Long, toSeq: Long): Int

    /**
     * Returns the number of rows deleted, which is 0 for an unknown session; the sessions row is
     * not touched.
     */
    @Query("DELETE FROM messages WHERE session_id = :sessionId")
    suspend fun deleteAllBySession(sessionId: String): Int

    /**
     * Addressed by row id; an unknown id changes nothing.
     */
    @Query("UPDATE messages SET content = :newContent WHERE id = :msgId")
    suspend fun updateContent(msgId: Long, newContent: String)

    @Query("UPDATE messages SET token_count = :tokens WHERE id = :msgId")
    suspend fun updateTokenCount(msgId: Long, tokens: Int)

    /**
     * totalTokens is written to token_count, and a null argument stores NULL in its column.
     */
    @Query("UPDATE messages SET input_tokens = :inputTokens, output_tokens = :outputTokens, thinking_tokens = :thinkingTokens, token_count = :totalTokens WHERE id = :msgId")
    suspend fun updateTokenDetails(
        msgId: Long,
        inputTokens: Int?,
        outputTokens: Int?,
        thinkingTokens: Int?,
        totalTokens: Int?,
    )

    @Query("UPDATE messages SET os_content = :osContent WHERE id = :msgId")
    suspend fun updateOsContent(msgId: Long, osContent: String)

    /**
     * Passing null clears the images column.
     */
    @Query("UPDATE messages SET images = :images WHERE id = :msgId")
    suspend fun updateImages(msgId: Long, images: String?)

    /**
     * Returns 1 when the row existed and 0 otherwise.
     */
    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    /** Moves one message to another session; its seq stays as it was. */
    @Query("UPDATE messages SET session_id = :sessionId WHERE id = :msgId")
    suspend fun moveToSession(msgId: Long, sessionId: String)
}
