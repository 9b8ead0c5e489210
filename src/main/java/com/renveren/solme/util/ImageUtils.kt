package com.renveren.solme.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException

/**
 * Turns a local image file into base64 JPEG for multimodal requests. Both request formats label
 * the data image/jpeg, so every image is recompressed to JPEG first.
 */
object ImageUtils {

    private const val JPEG_QUALITY = 90

    /** `data:image/jpeg;base64,...` URL, as the OpenAI image_url part takes it. */
    fun toBase64DataUrl(path: String): String = "data:image/jpeg;base64,${toBase64Raw(path)}"

    /** Bare base64 of the JPEG bytes, as the Anthropic image source takes it. */
    fun toBase64Raw(path: String): String {
        val bitmap = BitmapFactory.decodeFile(path) ?: throw IOException("无法读取图片：$path")
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        bitmap.recycle()
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}
