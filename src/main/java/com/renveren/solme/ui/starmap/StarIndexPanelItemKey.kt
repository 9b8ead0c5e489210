/*
 * Turns a per-item key lambda into a lookup by index over the given item list.
 */
package com.renveren.solme.ui.starmap

@PublishedApi
internal class StarIndexPanelItemKey(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
