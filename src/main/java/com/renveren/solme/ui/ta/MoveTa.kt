package com.renveren.solme.ui.ta

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.model.TagGroup

/** Moves the TA into the given group. */
internal fun moveTa(context: android.content.Context, ta: TA, group: TagGroup) {
    // Only groupId changes; every other TA field is saved as passed.
    DataStore.saveTA(context, ta.copy(groupId = group.id))
}
