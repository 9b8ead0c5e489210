/*
 * Room interface for the sticker_packs table. It has one write that replaces by id, lookups by id
 * or by name, a list of all packs oldest first, and a delete by id. Room's generated
 * StickerPackDao_Impl runs each method as a blocking call on the calling thread.
 */
package com.renveren.solme.data.local.sticker

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StickerPackDao {

    /** Inserting an existing id replaces that pack, so this also serves renames. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun upsert(pack: StickerPackEntity)

    @Query("SELECT * FROM sticker_packs ORDER BY created_at ASC")
    fun getAll(): List<StickerPackEntity>

    @Query("SELECT * FROM sticker_packs WHERE id = :id LIMIT 1")
    fun getById(id: String): StickerPackEntity?

    @Query("SELECT * FROM sticker_packs WHERE name = :name LIMIT 1")
    fun getByName(name: String): StickerPackEntity?

    @Query("DELETE FROM sticker_packs WHERE id = :id")
    fun deleteById(id: String)
}
