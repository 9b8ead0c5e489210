/*
 * A key function that ignores its item and always returns null.
 */
package com.renveren.solme.ui.chat

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
