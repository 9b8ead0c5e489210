package com.renveren.solme.data.local.sticker

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 表情包（一组表情）。名称在所有包之间唯一，由 StickerStore 在创建和重命名时检查。
 */
@Entity(tableName = "sticker_packs")
data class StickerPackEntity(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
