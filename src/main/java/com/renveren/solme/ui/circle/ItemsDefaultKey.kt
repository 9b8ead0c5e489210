package com.renveren.solme.ui.circle

/**
 * Yields null for any item, so no per-item key is given.
 */
internal object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
