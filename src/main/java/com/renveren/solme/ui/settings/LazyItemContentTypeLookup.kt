/*
 * Maps a lazy-list index to the content type of the string at that position.
 */
package com.renveren.solme.ui.settings

internal class LazyItemContentTypeLookup(
    private val contentType: (String) -> Any?,
    private val items: List<String>
) : Function1<Int, Any?> {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
