package com.renveren.solme.ui.chat

import com.renveren.solme.util.SolmeLog
import java.io.File

/** Decode an avatar image from a file path, cache by cacheKey. Returns null if the file doesn't exist. */
internal fun decodeAvatarBitmap(path: String, cacheKey: String, targetSize: Int): android.graphics.Bitmap? {
    return try {
        val file = File(path)
        if (!file.exists()) {
            // Drop any cached bitmap for a file that no longer exists.
            avatarBitmapCache.remove(cacheKey)
            return null
        }
        // Compute sampleSize to roughly create a bitmap at targetSize
        val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Bounds-only pass that fills outWidth/outHeight without allocating pixels.
        android.graphics.BitmapFactory.decodeFile(path, options)
        var sampleSize = 1
        // Double while one more halving stays at or above targetSize on either side. For example,
        // 1000x800 with a target of 200 gives sample 4 (250x200).
        while (options.outWidth / (sampleSize * 2) >= targetSize ||
               options.outHeight / (sampleSize * 2) >= targetSize) {
            sampleSize *= 2
        }
        val decodeOptions = android.graphics.BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val bmp = android.graphics.BitmapFactory.decodeFile(path, decodeOptions)
        SolmeLog.d("rememberAsyncBitmap", "loaded: path='$path' cacheKey='$cacheKey' bmp=$bmp size=${bmp?.width}x${bmp?.height} sample=$sampleSize")
        // Only successful decodes are cached; a null result leaves the cache untouched.
        if (bmp != null) avatarBitmapCache.put(cacheKey, bmp)
        bmp
    } catch (e: Exception) {
        // Any exception is logged and turned into null.
        SolmeLog.e("rememberAsyncBitmap", "decode failed: ${e.message}")
        null
    }
}
