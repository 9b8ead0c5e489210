/*
 * Maps a list index to its item's content type through the supplied lambda.
 */
package com.renveren.solme.ui.chat

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
