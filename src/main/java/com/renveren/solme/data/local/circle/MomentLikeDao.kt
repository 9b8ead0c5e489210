/*
 * Declares Room queries for the moment_likes table: a replacing insert, removal of one author's
 * like on one moment, and bulk reads and deletes by moment id lists or by author.
 */
package com.renveren.solme.data.local.circle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MomentLikeDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(like: MomentLikeEntity): Unit

    @Query("DELETE FROM moment_likes WHERE moment_id = :momentId AND author_id = :authorId")
    fun delete(momentId: String, authorId: String): Unit

    /**
     * Returns the likes of all listed moments in one list, oldest first.
     */
    @Query("SELECT * FROM moment_likes WHERE moment_id IN (:momentIds) ORDER BY created_at ASC")
    fun getByMomentIds(momentIds: List<String>): List<MomentLikeEntity>

    /**
     * Because of OR, this removes every like on the listed moments plus every like by authorId on
     * any moment.
     */
    @Query("DELETE FROM moment_likes WHERE moment_id IN (:momentIds) OR author_id = :authorId")
    fun deleteByMomentIdsOrAuthor(momentIds: List<String>, authorId: String): Unit

    @Query("DELETE FROM moment_likes WHERE moment_id IN (:momentIds)")
    fun deleteByMomentIds(momentIds: List<String>): Unit

    @Query("DELETE FROM moment_likes WHERE author_id = :authorId")
    fun deleteByAuthor(authorId: String): Unit
}
