/*
 * Turns a per-item content-type function into an index lookup over items. An out-of-range index
 * throws.
 */
package com.renveren.solme.ui.chat

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
