/*
 * Keeps a banner image path per conversation in SharedPreferences and mirrors reads and writes in
 * a map locked on itself, so repeat reads skip the preferences.
 */
package com.renveren.solme.ui.circle

import android.content.Context

/**
 * 圈子顶部背景图的路径，按会话存（全局圈子用 "default"），SharedPreferences "circle_background" 的
 * "uri_<会话 id>"，并在内存里缓存一份。
 */
object CircleBackgroundStore {

    private const val PREF_NAME = "circle_background"
    private val cache = mutableMapOf<String, String>()

    private fun key(conversationId: String) = "uri_" + conversationId.ifEmpty { "default" }

    /** 没有设置过时为空字符串 */
    fun get(context: Context, conversationId: String): String = synchronized(cache) {
        // A missing entry caches an empty string, so later calls return it without rereading until
        // set() runs.
        cache.getOrPut(conversationId) {
            context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key(conversationId), null).orEmpty()
        }
    }

    fun set(context: Context, path: String, conversationId: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString(key(conversationId), path).apply()
        synchronized(cache) { cache[conversationId] = path }
    }
}
