/*
 * Turns a grid index into its item's content type, using items and contentType.
 */
package com.renveren.solme.ui.settings

class DetailGridContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
