package com.renveren.solme.ui.chat

/** Maps a LazyList index to a content type using the original item at that index. */
class ItemContentTypeForIndex(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * A null content type passes through unchanged; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
