/*
 * Declares the token_usage queries. These insert one record, read all records or those from a
 * start time in created_at order, fetch the newest record of one conversation, and compute the
 * per-conversation sums that fill ConversationCacheSummary.
 */
package com.renveren.solme.data.local.memory.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.renveren.solme.data.local.memory.entity.TokenUsageEntity

@Dao
interface TokenUsageDao {

    /**
     * Uses the default ABORT conflict handling and returns the new row id.
     */
    @Insert
    suspend fun insert(usage: TokenUsageEntity): Long

    /**
     * startTime is inclusive, so a record created exactly at startTime is returned.
     */
    @Query("SELECT * FROM token_usage WHERE created_at >= :startTime ORDER BY created_at ASC")
    suspend fun getUsageSince(startTime: Long): List<TokenUsageEntity>

    @Query("SELECT * FROM token_usage ORDER BY created_at ASC")
    suspend fun getAll(): List<TokenUsageEntity>

    /** The newest record of the conversation, or null when it has none. */
    @Query("SELECT * FROM token_usage WHERE conversation_id = :conversationId ORDER BY created_at DESC, id DESC LIMIT 1")
    suspend fun getLastByConversation(conversationId: String): TokenUsageEntity?

    @Query("SELECT COALESCE(SUM(input_tokens), 0) AS inputTokens, COALESCE(SUM(cached_tokens), 0) AS cachedTokens FROM token_usage WHERE conversation_id = :conversationId")
    suspend fun getConversationCacheSummary(conversationId: String): ConversationCacheSummary?
}
