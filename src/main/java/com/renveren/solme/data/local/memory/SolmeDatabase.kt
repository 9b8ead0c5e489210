/*
 * Keeps one Room database per TA workspace directory, opened lazily and cached by absolute path.
 * get reads the cache without locking and enters the synchronized block only on a miss. Inside the
 * lock it checks the cache again, so concurrent callers end up sharing one instance. close removes
 * and closes the cached instance under the same lock, so the next get builds a fresh database.
 */
package com.renveren.solme.data.local.memory

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.renveren.solme.data.local.memory.dao.MessageDao
import com.renveren.solme.data.local.memory.dao.SessionDao
import com.renveren.solme.data.local.memory.dao.TokenUsageDao
import com.renveren.solme.data.local.memory.entity.MessageEntity
import com.renveren.solme.data.local.memory.entity.SessionEntity
import com.renveren.solme.data.local.memory.entity.TokenUsageEntity
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * 每个 TA 工作空间一个 Room 数据库：{workspace}/sessions.db，
 * 存放会话、消息与 token 用量。
 */
@Database(
    entities = [MessageEntity::class, SessionEntity::class, TokenUsageEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Room generates the DAO implementations for these three accessors.
 */
abstract class SolmeDatabase : RoomDatabase() {

    abstract fun messageDao(): MessageDao
    abstract fun sessionDao(): SessionDao
    abstract fun tokenUsageDao(): TokenUsageDao

    companion object {
        private const val DB_FILE_NAME = "sessions.db"

        /** One open instance per workspace directory, keyed by its absolute path. */
        private val instances = ConcurrentHashMap<String, SolmeDatabase>()

        /** 获取（必要时打开）该工作空间的数据库 */
        fun get(context: Context, workspaceDir: File): SolmeDatabase {
            val key = workspaceDir.absolutePath
            // Fast path: a cached instance is returned without taking the lock.
            instances[key]?.let { return it }
            return synchronized(this) {
                // The second lookup inside the lock stops two threads that both missed from
                // building two databases for one path.
                instances[key] ?: build(context, workspaceDir).also { instances[key] = it }
            }
        }

        /**
         * 关闭该工作空间的数据库（删除、导出或清空前调用）。下次 get 会重新打开。
         */
        fun close(workspaceDir: File) {
            synchronized(this) {
                // A path with no open instance is a no-op, because remove returns null.
                instances.remove(workspaceDir.absolutePath)?.close()
            }
        }

        private fun build(context: Context, workspaceDir: File): SolmeDatabase {
            // Room opens the file at the absolute path, so the directory must exist first.
            workspaceDir.mkdirs()
            return Room.databaseBuilder(
                context.applicationContext,
                SolmeDatabase::class.java,
                File(workspaceDir, DB_FILE_NAME).absolutePath
            ).build()
        }
    }
}
