package com.renveren.solme.ui.circle

import com.renveren.solme.data.model.CircleInteraction

private class ItemsContentTypeAdapter(
    private val contentType: (item: CircleInteraction) -> Any?,
    private val items: List<CircleInteraction>,
) : (Int) -> Any? {
    /**
     * Returns the content type of the item at index; null is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
