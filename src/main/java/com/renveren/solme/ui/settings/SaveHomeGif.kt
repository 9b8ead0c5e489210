/*
 * Hands a picked home GIF uri directly to HomePrefs for saving.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import android.net.Uri
import com.renveren.solme.ui.home.HomePrefs

internal fun saveHomeGif(context: Context, uri: Uri) {
    HomePrefs.saveGif(context, uri)
}
