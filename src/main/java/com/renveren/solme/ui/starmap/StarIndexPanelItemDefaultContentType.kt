/*
 * Content-type function that returns null for every item.
 */
package com.renveren.solme.ui.starmap

object StarIndexPanelItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
