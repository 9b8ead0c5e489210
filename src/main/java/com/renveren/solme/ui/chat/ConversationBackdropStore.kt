/*
 * Keeps each conversation's chat background path and translucency flags in the private
 * "chat_backdrop" SharedPreferences, with the images stored as JPEG files under
 * filesDir/chat_backdrops. saveBitmap first writes a new file. Only when that file exists and is
 * not empty does it delete the previous file and record the new path. reset removes the stored
 * path and then the file, and file errors are ignored throughout.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.graphics.Bitmap
import java.io.File

object ConversationBackdropStore {
    private const val PREF = "chat_backdrop"

    // Prefixes for the per-conversation translucency keys
    enum class TranslucentType(val keySuffix: String) {
        /**
         * Keys are keySuffix plus the conversation id, so "msg_" and "abc" give "msg_abc". The
         * background path itself is stored under the bare id.
         */
        MESSAGE("msg_"),
        TOOL("tool_"),
        THINKING("think_"),
        OS("os_"),
        TOKEN("token_")
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun get(context: Context, convId: String): String? =
        prefs(context).getString(convId, null)

    private fun set(context: Context, convId: String, path: String) {
        prefs(context).edit().putString(convId, path).apply()
    }

    fun reset(context: Context, convId: String) {
        val old = get(context, convId)
        // The key is removed before the file is deleted. Delete failures are ignored.
        prefs(context).edit().remove(convId).apply()
        old?.let {
            try {
                File(it).takeIf(File::exists)?.delete()
            } catch (e: Exception) {
            }
        }
    }

    // Translucency is off by default
    fun isTranslucent(context: Context, convId: String, type: TranslucentType): Boolean =
        prefs(context).getBoolean("${type.keySuffix}$convId", false)

    fun setTranslucent(context: Context, convId: String, type: TranslucentType, enabled: Boolean) {
        prefs(context).edit().putBoolean("${type.keySuffix}$convId", enabled).apply()
    }

    fun saveBitmap(context: Context, convId: String, bitmap: Bitmap): String {
        val dir = File(context.filesDir, "chat_backdrops").apply { if (!exists()) mkdirs() }
        // The timestamp in the name keeps the new file apart from the old one, which is deleted
        // later. JPEG quality is 98.
        val file = File(dir, "${convId}_${System.currentTimeMillis()}.jpg")
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 98, it) }
        } catch (e: Exception) {
            try {
                file.takeIf(File::exists)?.delete()
            } catch (e: Exception) {
            }
            // On a write failure, the partial file is removed and the stored backdrop stays as it
            // was.
            return ""
        }
        // An empty or missing file is treated as a failure, and the previous backdrop is kept.
        if (!file.exists() || file.length() == 0L) {
            return ""
        }
        get(context, convId)?.let {
            // The old file is deleted only after the new one has been written successfully.
            try {
                File(it).takeIf(File::exists)?.delete()
            } catch (e: Exception) {
            }
        }
        set(context, convId, file.absolutePath)
        return file.absolutePath
    }
}
