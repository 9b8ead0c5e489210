/*
 * Maps a list index to its item's key through the item-based key function; the index must be valid
 * for items.
 */
package com.renveren.solme.ui.circle

import com.renveren.solme.data.model.CircleInteraction

internal class HistoryItemsKeyAdapter(
    private val key: (item: CircleInteraction) -> Any,
    private val items: List<CircleInteraction>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
