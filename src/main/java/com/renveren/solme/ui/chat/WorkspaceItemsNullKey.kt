/*
 * Key or content-type function that returns null for every item.
 */
package com.renveren.solme.ui.chat

object WorkspaceItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
