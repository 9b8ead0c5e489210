package com.renveren.solme.ui.chat

/** Returns null for every item. */
object NullItemKey : (Any) -> Nothing? {
    /**
     * Return type Nothing? means null is the only possible result.
     */
    override fun invoke(item: Any): Nothing? = null
}
