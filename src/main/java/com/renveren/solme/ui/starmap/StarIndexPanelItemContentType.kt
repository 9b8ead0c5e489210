/*
 * Turns a per-item content-type lambda into a lookup by index over a fixed item list.
 */
package com.renveren.solme.ui.starmap

@PublishedApi
internal class StarIndexPanelItemContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
