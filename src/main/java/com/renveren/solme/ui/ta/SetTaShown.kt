package com.renveren.solme.ui.ta

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA

/** Saves the TA as hidden when show is false and as visible otherwise. */
internal fun setTaShown(context: android.content.Context, ta: TA, show: Boolean) {
    // The stored flag is inverted: show=true saves hiddenInMessages=false.
    DataStore.saveTA(context, ta.copy(hiddenInMessages = !show))
}
