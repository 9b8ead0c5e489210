/*
 * Maps a list index to the key that the given function assigns to the TA at that index.
 */
package com.renveren.solme.ui.settings

import com.renveren.solme.data.model.TA

class SettingsTaMigrationItemsKey(
    private val key: (TA) -> Any?,
    private val items: List<TA>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
