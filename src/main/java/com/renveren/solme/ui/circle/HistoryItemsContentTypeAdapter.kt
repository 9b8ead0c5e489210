/*
 * Adapts an item-based content type function to the index-based form a lazy list takes by looking
 * up each index in items.
 */
package com.renveren.solme.ui.circle

import com.renveren.solme.data.model.CircleInteraction

internal class HistoryItemsContentTypeAdapter(
    private val contentType: (item: CircleInteraction) -> Any?,
    private val items: List<CircleInteraction>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
