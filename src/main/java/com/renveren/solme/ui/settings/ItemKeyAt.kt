/*
 * Adapts a per-item key function into a lookup by index; an index outside the list throws.
 */
package com.renveren.solme.ui.settings

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
