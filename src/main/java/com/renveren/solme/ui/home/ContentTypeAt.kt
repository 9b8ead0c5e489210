/*
 * Maps an index to the content type of the conversation at that position; out-of-range indexes
 * throw.
 */
package com.renveren.solme.ui.home

class ContentTypeAt(
    private val contentType: (com.renveren.solme.data.model.Conversation) -> Any?,
    private val items: List<com.renveren.solme.data.model.Conversation>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
