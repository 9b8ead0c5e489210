package com.renveren.solme.ui.circle

import com.renveren.solme.data.model.CircleInteraction

private class ItemsKeyAdapter(
    private val key: (item: CircleInteraction) -> Any,
    private val items: List<CircleInteraction>,
) : (Int) -> Any {
    /**
     * Looks up the key of the item at index; an invalid index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
