/*
 * Turns an item-based key function into an index-based one over items.
 */
package com.renveren.solme.ui.chat

class WorkspaceItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = key.invoke(items[it])
}
