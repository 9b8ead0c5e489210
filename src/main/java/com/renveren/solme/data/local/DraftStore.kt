/*
 * Persists unsent chat input per conversation in one private SharedPreferences file: text under
 * the bare conversation id, and images as a JSON string array under the id plus "_images". Writes
 * use apply, so the disk write is queued in the background while later reads in the same process
 * see the new value at once.
 */
package com.renveren.solme.data.local

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * 会话输入草稿持久化。
 *
 * 用 SharedPreferences 保存，key = conversationId，
 * value = 输入框中未发送的文本。
 */
object DraftStore {

    private const val PREF_NAME = "chat_drafts"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getDraft(context: Context, conversationId: String): String {
        // A missing key yields the empty string, so a cleared draft and an empty saved draft read
        // the same.
        return getPrefs(context).getString(conversationId, "") ?: ""
    }

    fun saveDraft(context: Context, conversationId: String, draft: String) {
        getPrefs(context).edit().putString(conversationId, draft).apply()
    }

    fun clearDraft(context: Context, conversationId: String) {
        getPrefs(context).edit().remove(conversationId).apply()
    }

    // ===== 图片草稿 =====
    // 图片草稿用单独的 key（conversationId + "_images"），与文字草稿分离存储

    fun getImageDraft(context: Context, conversationId: String): List<String> {
        // A missing key returns an empty list before any JSON parsing is tried.
        val json = getPrefs(context).getString("${conversationId}_images", null) ?: return emptyList()
        // Malformed JSON and a null parse result both come back as an empty list instead of an
        // error.
        return try {
            Gson().fromJson(json, Array<String>::class.java)?.toList() ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun saveImageDraft(context: Context, conversationId: String, images: List<String>) {
        // An empty list removes the key instead of storing "[]", which keeps hasImageDraft false
        // for it.
        if (images.isEmpty()) {
            getPrefs(context).edit().remove("${conversationId}_images").apply()
            return
        }
        val json = Gson().toJson(images)
        getPrefs(context).edit().putString("${conversationId}_images", json).apply()
    }

    fun clearImageDraft(context: Context, conversationId: String) {
        getPrefs(context).edit().remove("${conversationId}_images").apply()
    }

    fun hasImageDraft(context: Context, conversationId: String): Boolean {
        // Checks only that the key exists, not that it parses; a stored value that fails to parse
        // still counts as present.
        return getPrefs(context).contains("${conversationId}_images")
    }
}
