/*
 * Renames a tag group by saving a copy with only its name replaced.
 */
package com.renveren.solme.ui.ta

import android.content.Context
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TagGroup

suspend fun saveTagGroupName(context: Context, group: TagGroup, newName: String) {
    DataStore.saveTagGroup(context, group.copy(name = newName))
}
