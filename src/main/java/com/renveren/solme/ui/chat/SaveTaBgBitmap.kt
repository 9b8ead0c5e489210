/*
 * Saves a cropped bitmap through TaBackgroundStore for one conversation; only a non-empty result
 * is written into the state.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

fun saveTaBgBitmap(
    ctx: Context,
    convId: String,
    croppedBitmap: Bitmap,
    taBgUri: MutableState<String>,
    taBgVersion: MutableIntState
) {
    val s = TaBackgroundStore.saveBitmap(ctx, convId, croppedBitmap)
    if (s.isNotEmpty()) {
        taBgUri.value = s
        // The version bump marks a change even if the returned string repeats.
        taBgVersion.intValue += 1
    }
}
