/*
 * Adapts a per-item contentType function to an index-based one by looking up items[index] first.
 */
package com.renveren.solme.ui.chat

import kotlin.jvm.internal.Lambda

class SearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
