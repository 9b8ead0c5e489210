/*
 * Remembers, per conversation id, which avatar path resolve chose for a given stored value, so
 * peek can answer later without touching the disk. An entry counts only while the caller's stored
 * value matches it; invalidate drops it.
 */
package com.renveren.solme.ui.home

import android.content.Context
import com.renveren.solme.util.SolmeLog
import java.io.File
import java.util.concurrent.ConcurrentHashMap

// 头像路径磁盘 fallback 缓存 — 避免重复做 File.listFiles()（IO 操作）
internal object AvatarPathCache {
    private val cache = ConcurrentHashMap<String, Entry>()

    private class Entry(val stored: String, val path: String)

    /** 仅查缓存（不触发 IO），未命中返回 null */
    fun peek(conversationId: String, stored: String): String? {
        val entry = cache[conversationId]
        return if (entry != null && entry.stored == stored) entry.path else null
    }

    /** 解析头像路径：stored 优先；失败时回退到磁盘查找第一个匹配的文件 */
    fun resolve(context: Context, conversationId: String, stored: String): String {
        // Blank, single-space or missing-file values fall through to the directory scan.
        val storedValid = stored.isNotEmpty() && stored != " " && File(stored).exists()
        if (storedValid) {
            cache[conversationId] = Entry(stored = stored, path = stored)
            return stored
        }
        val avatarDir = File(context.filesDir, "conversation_avatars")
        // A missing directory gives null and so an empty path; the first file named with the id's
        // first eight characters wins.
        val fallback = avatarDir.listFiles()
            ?.firstOrNull { it.name.startsWith("avatar_${conversationId.take(8)}") }
        val fallbackPath = fallback?.absolutePath ?: ""
        // 诊断：记录磁盘扫描结果（fallbackPath 非空说明 fallback 成功）
        SolmeLog.d(
            "HomeScreen",
            "AvatarPathCache fallback: conv=${conversationId.take(8)} stored='$stored' " +
                "exists=${stored.isNotEmpty() && File(stored).exists()} -> fallbackPath='$fallbackPath'"
        )
        // Empty results are cached too, so peek then returns an empty string rather than null.
        cache[conversationId] = Entry(stored = stored, path = fallbackPath)
        return fallbackPath
    }

    /** 显式失效：保证后续查询不命中旧文件路径 */
    fun invalidate(conversationId: String) {
        cache.remove(conversationId)
    }
}
