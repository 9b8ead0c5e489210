package com.renveren.solme.ui.settings

// Default content type: every item gets none.
object DetailGridNoContentType : (Any?) -> Nothing? {
    /**
     * The same null for every item, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
