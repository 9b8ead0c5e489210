/*
 * Maps a lazy-list index to the key computed from the string at that index.
 */
package com.renveren.solme.ui.settings

internal class LazyItemKeyLookup(
    private val key: (String) -> Any,
    private val items: List<String>
) : Function1<Int, Any> {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
