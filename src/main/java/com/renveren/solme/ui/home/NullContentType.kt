/*
 * Content-type function that returns null for every conversation, whatever its fields.
 */
package com.renveren.solme.ui.home

object NullContentType : (com.renveren.solme.data.model.Conversation) -> Nothing? {
    override fun invoke(
        item: com.renveren.solme.data.model.Conversation
    ): Nothing? = null
}
