package com.renveren.solme.ui.chat

// Maps every item to no value.
object StickerPanelDefaultKey : Function1<Any?, Nothing?> {
    /**
     * The argument is never read, so every item, including null, gives null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
