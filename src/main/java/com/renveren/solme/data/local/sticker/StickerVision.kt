package com.renveren.solme.data.local.sticker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.LruCache

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Turns a sticker image into a small `data:image/jpeg;base64,...` URL.
 *
 * Stickers are downscaled and recompressed to JPEG. The encoding is cached per sticker id so a
 * sticker seen repeatedly costs no image transcoding.
 */
object StickerVision {

    /** Longest edge, in pixels, of the encoded image. */
    const val MAX_DIM = 512

    /** JPEG quality used when recompressing. */
    private const val JPEG_QUALITY = 85

    /** Number of encoded data URLs kept in memory. */
    private const val CACHE_SIZE = 16

    /**
     * Full `data:image/jpeg;base64,...` URL for a sticker image. Cached per id. Returns null if the
     * sticker is unknown or the image can't be loaded.
     */
    fun dataUrl(context: Context, stickerId: String): String? {
        // A cache hit skips the sticker lookup and the file read entirely.
        cache[stickerId]?.let { return it }

        val file = StickerStore.getStickerById(context, stickerId)?.let { File(it.filePath) }
            ?: return null

        val url = toJpegDataUrl(file) ?: return null
        // Only successful encodings are cached, so a failed sticker is tried again on the next
        // call.
        cache.put(stickerId, url)
        return url
    }

    private val cache = LruCache<String, String>(CACHE_SIZE)

    private fun toJpegDataUrl(file: File): String? {
        return try {
            if (!file.exists()) return null

            // Pass 1 — read dimensions only so we can pick a power-of-two sample size.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // An unreadable or non-image file leaves the bounds non-positive, so it yields null
            // here.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            var sampleSize = 1
            // Halve the sample size only while both edges stay at least MAX_DIM, so the decode
            // never drops below the target. Example: 2048x1536 stops at 2, giving 1024x768.
            while (bounds.outWidth / sampleSize / 2 >= MAX_DIM &&
                bounds.outHeight / sampleSize / 2 >= MAX_DIM
            ) {
                sampleSize *= 2
            }

            // Pass 2 — decode the downsampled bitmap.
            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            val decoded = BitmapFactory.decodeFile(file.absolutePath, decodeOpts)
                ?: return null

            // Pass 3 — exact resize to MAX_DIM (keeps aspect), then JPEG.
            val scaled = scaleDown(decoded, MAX_DIM)
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)

            // scaleDown returns the same bitmap when no shrink is needed, and decoded is recycled
            // below either way.
            if (scaled != decoded) scaled.recycle()
            decoded.recycle()

            val base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            "data:image/jpeg;base64,$base64"
        } catch (_: Exception) {
            // Any exception during loading, decoding or compressing ends up as null for the
            // caller.
            null
        }
    }

    /** Shrinks [src] so its longest edge is at most [maxDimension], preserving aspect ratio. Never upscales. */
    private fun scaleDown(src: Bitmap, maxDimension: Int): Bitmap {
        val longest = maxOf(src.width, src.height)
        // Example: a 1024x768 bitmap gives ratio 0.5, so it becomes 512x384.
        val ratio = minOf(1f, maxDimension.toFloat() / longest)
        if (ratio >= 1f) return src
        val w = (src.width * ratio).toInt()
        val h = (src.height * ratio).toInt()
        return Bitmap.createScaledBitmap(src, w, h, true)
    }
}
