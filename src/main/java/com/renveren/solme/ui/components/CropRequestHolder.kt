/*
 * Passes a crop request to the crop screen through a singleton slot that consume reads once;
 * confirming a crop runs the callback and stores the original bitmap for one later read.
 */
package com.renveren.solme.ui.components

import android.graphics.Bitmap
import android.net.Uri

object CropRequestHolder {
    /**
     * 暫存裁切前的原始影像，取用一次後清空
     */
    object OriginalHolder {
        @Volatile
        var original: Bitmap? = null

        fun consume(): Bitmap? {
            val result = original
            original = null
            return result
        }
    }

    data class Request(
        val imageUri: Uri,
        val onCropConfirmed: (Bitmap) -> Unit,
        val onBack: () -> Unit,
        val cropAspectRatio: Float? = null  // null = 自由框比例
    ) {
        fun invokeCrop(cropped: Bitmap, original: Bitmap?) {
            onCropConfirmed(cropped)
            // The original is stored only after the callback runs and only when non-null, so a
            // null leaves any earlier one in place.
            original?.let { OriginalHolder.original = it }
        }
    }

    @Volatile
    private var current: Request? = null

    fun request(req: Request) { current = req }

    /**
     * Returns null when nothing is pending or the request was already taken.
     */
    fun consume(): Request? {
        val r = current
        current = null
        return r
    }
}
