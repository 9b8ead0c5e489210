package com.renveren.solme.ui.chat

// Default content type for every diary group item: none.
private object GroupItemsDefaultKey : (Any) -> Any? {
    /**
     * Ignores the item and always returns null, so every group shares one type.
     */
    override fun invoke(item: Any): Any? = null
}
