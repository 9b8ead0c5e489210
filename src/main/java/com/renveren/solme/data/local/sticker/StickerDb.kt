/*
 * Defines the Room database holding sticker packs and stickers, and hands out one shared instance
 * backed by a stickers.db file in a Solme folder under external storage. build() creates that
 * folder, then opens the database by absolute path with the application context, TRUNCATE
 * journaling and queries allowed on the main thread.
 */
package com.renveren.solme.data.local.sticker

import android.content.Context
import android.os.Environment

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import java.io.File

/**
 * 表情包专属 Room 数据库。
 * 存放在 /sdcard/Solme/stickers.db。
 */
@Database(
    entities = [StickerPackEntity::class, StickerEntity::class],
    version = 1,
    exportSchema = false
)
abstract class StickerDb : RoomDatabase() {

    abstract fun packDao(): StickerPackDao
    abstract fun stickerDao(): StickerStickerDao

    companion object {
        @Volatile
        private var instance: StickerDb? = null

        private const val TAG = "StickerDb"
        private const val DB_FILE_NAME = "stickers.db"

        /** 表情包统一根目录：/sdcard/Solme/stickers/ */
        fun stickersRootDir(): File =
            File(Environment.getExternalStorageDirectory(), "Solme/stickers")

        /** 获取或创建 StickerDb 单例 */
        fun get(context: Context): StickerDb {
            // The volatile field is read without locking first. The second check inside
            // synchronized stops a racing thread from building another instance.
            return instance ?: synchronized(this) {
                instance ?: build(context).also { instance = it }
            }
        }

        private fun build(context: Context): StickerDb {
            // 确保 /sdcard/Solme/ 目录存在
            val solme = File(Environment.getExternalStorageDirectory(), "Solme")
            solme.mkdirs()

            // 使用绝对路径，将数据库放在 SD 卡上
            val appContext = context.applicationContext
            // Because the name is an absolute path, Room opens this file rather than one in the
            // app's own database directory.
            val dbFile = File(solme, DB_FILE_NAME)

            return Room.databaseBuilder(
                appContext,
                StickerDb::class.java,
                dbFile.absolutePath
            )
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .allowMainThreadQueries()
                .build()
        }
    }
}
