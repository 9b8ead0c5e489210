package com.renveren.solme.ui.chat

// Default content type for every diary entry item: none.
private object EntryItemsDefaultKey : (Any) -> Any? {
    /**
     * Ignores the item and always returns null, so every entry shares one type.
     */
    override fun invoke(item: Any): Any? = null
}
