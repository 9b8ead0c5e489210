/*
 * Turns a list index into its item's key, using items and key.
 */
package com.renveren.solme.ui.settings

class PackListKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
