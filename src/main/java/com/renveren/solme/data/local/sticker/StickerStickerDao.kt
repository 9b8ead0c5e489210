/*
 * Room interface for the stickers table. Its writes replace rows by id, alone or in a batch, and
 * its reads return stickers oldest first, overall or for a set of packs. Sticker rows can be
 * counted or deleted by pack.
 */
package com.renveren.solme.data.local.sticker

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StickerStickerDao {

    /** Inserting an existing id replaces that sticker, so this also serves edits. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(sticker: StickerEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsertAll(stickers: List<StickerEntity>)

    @Query("SELECT * FROM stickers ORDER BY created_at ASC")
    fun getAll(): List<StickerEntity>

    /**
     * Room expands packIds into one placeholder per element.
     */
    @Query("SELECT * FROM stickers WHERE pack_id IN (:packIds) ORDER BY created_at ASC")
    fun getByPackIds(packIds: List<String>): List<StickerEntity>

    @Query("SELECT * FROM stickers WHERE id = :id LIMIT 1")
    fun getById(id: String): StickerEntity?

    @Query("SELECT COUNT(*) FROM stickers WHERE pack_id = :packId")
    fun countByPack(packId: String): Int

    @Query("DELETE FROM stickers WHERE id = :id")
    fun deleteById(id: String)

    /**
     * Only database rows go; the image files at filePath are left untouched.
     */
    @Query("DELETE FROM stickers WHERE pack_id = :packId")
    fun deleteByPack(packId: String)
}
