/*
 * Passes a home backdrop bitmap and its ratio straight to HomePrefs for storage.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.ui.home.HomePrefs

internal fun saveHomeBitmap(context: Context, bitmap: android.graphics.Bitmap, ratio: Float) {
    HomePrefs.saveBitmap(context, bitmap, ratio)
}
