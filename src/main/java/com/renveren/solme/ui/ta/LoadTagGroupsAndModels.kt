package com.renveren.solme.ui.ta

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.ApiConfig
import com.renveren.solme.data.model.TagGroup

/** Load all tag groups and models from DataStore into Compose state. */
fun loadTagGroupsAndModels(
    context: Context,
    groupsState: MutableState<List<TagGroup>>,
    modelsState: MutableState<List<ApiConfig>>
) {
    // Each list replaces the previous value wholesale, and the two reads are separate, so the
    // states update one after the other.
    groupsState.value = DataStore.getAllTagGroups(context)
    modelsState.value = DataStore.getAllApiConfigs(context)
}
