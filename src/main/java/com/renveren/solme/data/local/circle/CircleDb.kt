/*
 * Room database holding the moment, comment, like and interaction tables, created lazily as a
 * single process-wide instance. get uses double-checked locking on a volatile field, so callers
 * racing on first use still build only one database. The file sits in a "Solme" folder on shared
 * external storage instead of the app's private database directory.
 */
package com.renveren.solme.data.local.circle

import android.content.Context
import android.os.Environment
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.File

/**
 * Circle Room 数据库，表只包含朋友圈相关实体。
 */
@Database(
    entities = [
        MomentEntity::class,
        MomentCommentEntity::class,
        MomentLikeEntity::class,
        CircleInteractionEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class CircleDb : RoomDatabase() {
    abstract fun momentDao(): MomentDao
    abstract fun commentDao(): MomentCommentDao
    abstract fun likeDao(): MomentLikeDao
    abstract fun interactionDao(): CircleInteractionDao

    companion object {
        private const val TAG = "CircleDb"
        private const val DB_FILE_NAME = "circle.db"

        @Volatile private var instance: CircleDb? = null

        fun get(context: Context): CircleDb = instance ?: synchronized(this) {
            instance ?: build(context).also { instance = it }
        }

        private fun build(context: Context): CircleDb {
            val root = File(Environment.getExternalStorageDirectory(), "Solme")
            root.mkdirs()
            val file = File(root, DB_FILE_NAME)
            // An absolute path as the name makes Room open exactly that file. TRUNCATE journaling
            // and main-thread queries let DAO calls run synchronously from any thread.
            return Room.databaseBuilder(
                context.applicationContext,
                CircleDb::class.java,
                file.absolutePath,
            )
                .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                .allowMainThreadQueries()
                .build()
        }
    }
}
