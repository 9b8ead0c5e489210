/*
 * Stores the user's nickname, signature, avatar path, original avatar path and background choice
 * as strings in one private SharedPreferences file, and saves avatar and background images as
 * JPEGs in app-private folders under filesDir. Getters never return null: an unset value reads as
 * empty, except the background, which falls back to a "builtin:" marker. Each save method writes a
 * new timestamped file, deletes the file the stored path pointed to, then stores and returns the
 * new absolute path. The avatar and the original avatar use separate keys and separate files, so
 * replacing one leaves the other in place.
 */
package com.renveren.solme.data.user

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

object UserProfileManager {

    private const val PREF_NAME = "user_profile"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR_URI = "avatar_uri"
    private const val KEY_AVATAR_ORIGINAL_URI = "avatar_original_uri"
    private const val KEY_SIGNATURE = "signature"
    private const val KEY_BACKGROUND_URI = "background_uri"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // ---- Nickname ----

    fun getNickname(context: Context): String {
        // The elvis turns the platform's nullable result into a non-null String.
        return getPrefs(context).getString(KEY_NICKNAME, "") ?: ""
    }

    fun setNickname(context: Context, nickname: String) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        getPrefs(context).edit().putString(KEY_NICKNAME, nickname).apply()
    }

    // ---- Avatar ----

    fun getAvatarUri(context: Context): String {
        return getPrefs(context).getString(KEY_AVATAR_URI, "") ?: ""
    }

    fun setAvatarUri(context: Context, uri: String) {
        getPrefs(context).edit().putString(KEY_AVATAR_URI, uri).apply()
    }

    fun getAvatarOriginalUri(context: Context): String {
        return getPrefs(context).getString(KEY_AVATAR_ORIGINAL_URI, "") ?: ""
    }

    fun setAvatarOriginalUri(context: Context, uri: String) {
        getPrefs(context).edit().putString(KEY_AVATAR_ORIGINAL_URI, uri).apply()
    }

    // ---- Signature ----

    fun getSignature(context: Context): String {
        return getPrefs(context).getString(KEY_SIGNATURE, "") ?: ""
    }

    fun setSignature(context: Context, signature: String) {
        getPrefs(context).edit().putString(KEY_SIGNATURE, signature).apply()
    }

    // ---- Background ----

    fun getBackgroundUri(context: Context): String {
        // The "builtin:" prefix marks a bundled background rather than a file path;
        // saveBackgroundBitmap relies on it to avoid deleting anything for such values.
        return getPrefs(context).getString(KEY_BACKGROUND_URI, "builtin:bg_star") ?: "builtin:bg_star"
    }

    fun setBackgroundUri(context: Context, uri: String) {
        getPrefs(context).edit().putString(KEY_BACKGROUND_URI, uri).apply()
    }

    /**
     * Compresses at JPEG quality 98 into backgrounds/bg_<millis>.jpg and returns its absolute
     * path, or "" on failure, in which case the stored background is left unchanged.
     */
    fun saveBackgroundBitmap(context: Context, bitmap: Bitmap): String {
        val dir = File(context.filesDir, "backgrounds")
        if (!dir.exists()) dir.mkdirs()

        val file = File(dir, "bg_${System.currentTimeMillis()}.jpg")
        val ok = try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 98, out)
            }
            true
        } catch (e: Exception) {
            false
        }
        // The partial file is removed before returning, so a failed save leaves no stray file
        // behind.
        if (!ok) {
            try {
                if (file.exists()) file.delete()
            } catch (e: Exception) {
            }
            return ""
        }
        // A write that threw nothing but produced a missing or zero-length file is also treated as
        // a failure.
        if (!file.exists() || file.length() == 0L) {
            return ""
        }

        // Delete old custom background file if it exists
        val oldUri = getBackgroundUri(context)
        // The old path must be read before setBackgroundUri overwrites it; built-in values name no
        // file, so only earlier saved paths are deleted.
        if (oldUri.isNotEmpty() && !oldUri.startsWith("builtin:")) {
            try {
                val oldFile = File(oldUri)
                if (oldFile.exists()) oldFile.delete()
            } catch (e: Exception) {
            }
        }

        setBackgroundUri(context, file.absolutePath)
        return file.absolutePath
    }

    // ---- Avatar image save ----

    fun saveAvatarImage(
        context: Context,
        sourceUri: Uri
    ): String {
        val dir = File(context.filesDir, "avatars")
        if (!dir.exists()) dir.mkdirs()
        // A null stream returns "" before the old avatar is touched.
        val input = context.contentResolver.openInputStream(sourceUri) ?: return ""

        // Delete old avatar file if it exists (only if it's not an original)
        val oldUri = getAvatarUri(context)
        if (oldUri.isNotEmpty()) {
            try {
                val oldFile = File(oldUri)
                // Files whose name contains "_original_", such as avatar_original_1700.jpg from
                // saveAvatarOriginalBitmap, are kept even when the avatar path points to one.
                if (oldFile.exists() && !oldFile.name.contains("_original_")) oldFile.delete()
            } catch (e: Exception) {
            }
        }

        val file = File(dir, "avatar_${System.currentTimeMillis()}.jpg")
        // Bytes are copied unchanged with no re-encoding, and use closes both streams.
        input.use { stream ->
            FileOutputStream(file).use { output ->
                stream.copyTo(output)
            }
        }
        val path = file.absolutePath
        setAvatarUri(context, path)
        return path
    }

    /**
     * Follows the same steps as saveAvatarImage, but encodes the bitmap at JPEG quality 90 instead
     * of copying a stream.
     */
    fun saveAvatarBitmap(context: Context, bitmap: Bitmap): String {
        val dir = File(context.filesDir, "avatars")
        if (!dir.exists()) dir.mkdirs()

        // Delete old avatar file if it exists (only if it's not an original)
        val oldUri = getAvatarUri(context)
        if (oldUri.isNotEmpty()) {
            try {
                val oldFile = File(oldUri)
                if (oldFile.exists() && !oldFile.name.contains("_original_")) {
                    oldFile.delete()
                }
            } catch (e: Exception) {
            }
        }

        val file = File(dir, "avatar_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        }
        val path = file.absolutePath
        setAvatarUri(context, path)
        return path
    }

    /**
     * Saves at quality 95 under its own key; the name contains "avatar_original_", which the
     * avatar save methods check before deleting, and the previous original is deleted without that
     * check.
     */
    fun saveAvatarOriginalBitmap(context: Context, bitmap: Bitmap): String {
        val dir = File(context.filesDir, "avatars")
        if (!dir.exists()) dir.mkdirs()

        // Delete old original avatar file if it exists
        val oldOriginalUri = getAvatarOriginalUri(context)
        if (oldOriginalUri.isNotEmpty()) {
            try {
                val oldFile = File(oldOriginalUri)
                if (oldFile.exists()) oldFile.delete()
            } catch (e: Exception) {
            }
        }

        val file = File(dir, "avatar_original_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)
        }
        val path = file.absolutePath
        setAvatarOriginalUri(context, path)
        return path
    }
}
