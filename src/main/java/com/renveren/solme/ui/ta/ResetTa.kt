package com.renveren.solme.ui.ta

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA

/** Saves the TA with its pinned flag cleared. */
internal fun resetTa(context: android.content.Context, ta: TA) {
    // Only isPinned is cleared; other fields are saved exactly as passed.
    DataStore.saveTA(context, ta.copy(isPinned = false))
}
