/*
 * A function object that returns null for every item it is given.
 */
package com.renveren.solme.ui.usage

private object ModelTabNullKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
