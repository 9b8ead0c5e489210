/*
 * Adapts a per-item key function to an index-based lookup over items.
 */
package com.renveren.solme.ui.usage

private class TaTabItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
