/*
 * Turns a per-item key function into an index-based one, applying it to items[index].
 */
package com.renveren.solme.ui.chat

import kotlin.jvm.internal.Lambda

class SearchItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
