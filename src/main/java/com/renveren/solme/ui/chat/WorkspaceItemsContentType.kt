/*
 * Adapts an item-based contentType function to the index-based form by looking up items by
 * position.
 */
package com.renveren.solme.ui.chat

class WorkspaceItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = contentType.invoke(items[it])
}
