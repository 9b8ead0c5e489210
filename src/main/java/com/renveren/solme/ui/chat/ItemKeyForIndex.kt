package com.renveren.solme.ui.chat

/** Maps a LazyList index to a stable item key using the original item at that index. */
class ItemKeyForIndex(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
