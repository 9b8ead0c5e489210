/*
 * Room row for one sticker in the stickers table, tied to its pack only through the pack_id string
 * column. The pack_id index serves the sticker DAO's per-pack reads, counts and deletes.
 */
package com.renveren.solme.data.local.sticker

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 单个表情：属于 packId 所指的包，图片文件在 filePath（stickersRootDir/packId/ 下）。
 * description 供 TA 选择表情时参考，可为空字符串。
 */
@Entity(
    tableName = "stickers",
    indices = [Index(value = ["pack_id"])]
)
data class StickerEntity(
    @PrimaryKey @ColumnInfo(name = "id") val id: String,
    @ColumnInfo(name = "pack_id") val packId: String,
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "description") val description: String,
    @ColumnInfo(name = "file_path") val filePath: String,
    @ColumnInfo(name = "created_at") val createdAt: Long,
)
