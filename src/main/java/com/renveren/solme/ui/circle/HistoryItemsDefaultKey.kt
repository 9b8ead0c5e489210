/*
 * A key function that returns null for every input.
 */
package com.renveren.solme.ui.circle

internal object HistoryItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
