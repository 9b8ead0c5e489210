package com.renveren.solme.ui.circle

import android.content.Context

/**
 * 圈子（朋友圈）封面背景：SharedPreferences "circle_background"，键为 uri_<会话 id>，
 * 会话 id 为空时为 uri_default（全局封面）。
 */
object CircleBackgroundStore {
    private const val PREF = "circle_background"

    fun set(context: Context, path: String, convId: String) {
        val key = if (convId.isEmpty()) "uri_default" else "uri_$convId"
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(key, path).apply()
    }
}
