package com.renveren.solme.ui.ta

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA

/** Saves the TA with its disabled (archived) flag cleared. */
internal fun resetTa(context: android.content.Context, ta: TA) {
    // Only disabled is cleared; other fields are saved exactly as passed.
    DataStore.saveTA(context, ta.copy(disabled = false))
}
