/*
 * Room queries for stored moment comments: read or delete by a batch of moment ids, delete by
 * author, and insert with replace on conflict.
 */
package com.renveren.solme.data.local.circle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MomentCommentDao {
    @Query("SELECT * FROM moment_comments WHERE moment_id IN (:momentIds)")
    fun getByMomentIds(momentIds: List<String>): List<MomentCommentEntity>

    /**
     * A comment whose key already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(comments: List<MomentCommentEntity>)

    @Query("DELETE FROM moment_comments WHERE moment_id IN (:momentIds)")
    fun deleteByMomentIds(momentIds: List<String>)

    @Query("DELETE FROM moment_comments WHERE author_id = :authorId")
    fun deleteByAuthor(authorId: String)

    @Query("DELETE FROM moment_comments WHERE moment_id IN (:momentIds) OR author_id = :authorId")
    fun deleteByMomentIdsOrAuthor(momentIds: List<String>, authorId: String)
}
