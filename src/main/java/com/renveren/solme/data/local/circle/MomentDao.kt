/*
 * Declares Room queries over the moments table: lists sorted newest first by created_at, a lookup
 * by id, an upsert, and deletes by id or by TA id and conversation.
 */
package com.renveren.solme.data.local.circle

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

/**
 * 圈子朋友圈动态 DAO
 */
@Dao
interface MomentDao {
    /** 某个会话的所有动态，以及用户发的全部动态 */
    @Query("SELECT * FROM moments WHERE conversation_id = :conversationId OR author_type = 'USER' ORDER BY created_at DESC")
    fun getByConversation(conversationId: String): List<MomentEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM moments WHERE id = :id")
    fun getById(id: String): MomentEntity?

    @Upsert
    fun upsert(moment: MomentEntity)

    /** 删除 TA 的朋友圈数据：属于该 TA 或该会话的动态 */
    @Query("DELETE FROM moments WHERE ta_id = :taId OR conversation_id = :conversationId")
    fun deleteByTA(taId: String, conversationId: String)

    /** 全部动态 */
    @Query("SELECT * FROM moments ORDER BY created_at DESC")
    fun getAll(): List<MomentEntity>

    /**
     * Removes only the moment row; its comments in moment_comments are left in place by this
     * query.
     */
    @Query("DELETE FROM moments WHERE id = :id")
    fun deleteById(id: String)
}
