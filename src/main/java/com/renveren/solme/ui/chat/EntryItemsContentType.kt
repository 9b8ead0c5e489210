/*
 * Maps a lazy-list index to the content type of the diary entry there.
 */
package com.renveren.solme.ui.chat

private class EntryItemsContentType(
    private val contentType: (DiaryEntry) -> Any?,
    private val items: List<DiaryEntry>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
