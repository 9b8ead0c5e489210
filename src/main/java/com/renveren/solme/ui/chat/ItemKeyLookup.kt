/*
 * Maps a list index to its item's key through the supplied lambda.
 */
package com.renveren.solme.ui.chat

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : kotlin.jvm.functions.Function1<Int, Any?> {
    override fun invoke(idx: Int): Any? = key(items[idx])
}
