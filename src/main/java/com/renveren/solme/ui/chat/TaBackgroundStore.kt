/*
 * Remembers a background for each conversation in SharedPreferences. The stored value is either
 * "builtin:<key>" or the absolute path of a saved JPEG. saveBitmap writes the image under
 * filesDir, removes the previous custom file, then stores the new path.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import java.io.File

internal object TaBackgroundStore {

    private const val PREF = "ta_background"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * An unset conversation falls back to "builtin:bg_star".
     */
    fun get(context: Context, convId: String): String =
        prefs(context).getString(convId, "builtin:bg_star") ?: "builtin:bg_star"

    fun set(context: Context, convId: String, uri: String) {
        prefs(context).edit().putString(convId, uri).apply()
    }

    fun saveBitmap(context: Context, convId: String, bitmap: Bitmap): String {
        val dir = File(context.filesDir, "ta_backgrounds")
        if (!dir.exists()) dir.mkdirs()
        // The timestamp keeps the new file from overwriting the old one, which stays referenced
        // until the preference changes.
        val file = File(dir, "${convId}_${System.currentTimeMillis()}.jpg")
        val ok = try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 98, it) }
            true
        } catch (e: Exception) {
            false
        }
        if (!ok) {
            // A partial file is removed, and the empty result tells the caller that nothing was
            // saved or stored.
            try { if (file.exists()) file.delete() } catch (e: Exception) {}
            return ""
        }
        // Output that is missing or zero bytes long also counts as failure.
        if (!file.exists() || file.length() == 0L) return ""
        val old = get(context, convId)
        // Built-in values have no file behind them, so only stored paths are deleted.
        if (old.isNotEmpty() && !old.startsWith("builtin:")) {
            try {
                val oldFile = File(old)
                if (oldFile.exists()) oldFile.delete()
            } catch (e: Exception) {}
        }
        val path = file.absolutePath
        set(context, convId, path)
        return path
    }
}
