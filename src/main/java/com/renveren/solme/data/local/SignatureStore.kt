/*
 * Saves one short signature per conversation in a shared SharedPreferences file. It is trimmed and
 * capped on write, and a blank or missing value reads as no signature.
 */
package com.renveren.solme.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * 每个会话独立的签名（40 字符以内）。
 *
 * 存储 key 为 "signature_" + conversationId，value 为签名文本。删除签名即清除对应 key。
 */
object SignatureStore {

    private const val PREF_NAME = "chat_signatures"
    private const val KEY_PREFIX = "signature_"
    private const val MAX_LEN = 40

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getSignature(context: Context, conversationId: String): String? {
        // An empty id returns null here and is ignored by both writers, so this object never
        // writes a key made of the bare prefix.
        if (conversationId.isEmpty()) return null
        val raw = getPrefs(context).getString(KEY_PREFIX + conversationId, null)
        return raw?.takeIf { it.isNotBlank() }
    }

    fun saveSignature(context: Context, conversationId: String, signature: String) {
        if (conversationId.isEmpty()) return
        // Trims first, then keeps at most 40 characters: "  hello  " becomes "hello", and a
        // 50-character text keeps its first 40.
        val trimmed = signature.trim().take(MAX_LEN)
        val editor = getPrefs(context).edit()
        // A signature of only spaces trims to empty and deletes the key instead of storing an
        // empty string.
        if (trimmed.isEmpty()) {
            editor.remove(KEY_PREFIX + conversationId)
        } else {
            editor.putString(KEY_PREFIX + conversationId, trimmed)
        }
        editor.apply()
    }

    fun clearSignature(context: Context, conversationId: String) {
        if (conversationId.isEmpty()) return
        getPrefs(context).edit().remove(KEY_PREFIX + conversationId).apply()
    }
}
