package com.renveren.solme.ui.ta

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TagGroup

/** Loads all tag groups into the given state. */
internal fun loadTagGroups(context: android.content.Context, groups: androidx.compose.runtime.MutableState<List<TagGroup>>) {
    // Runs on the calling thread and replaces the whole list rather than merging.
    groups.value = DataStore.getAllTagGroups(context)
}
