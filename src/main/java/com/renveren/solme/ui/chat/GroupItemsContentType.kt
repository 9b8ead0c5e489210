/*
 * Maps a lazy-list index to the content type of the diary group there.
 */
package com.renveren.solme.ui.chat

private class GroupItemsContentType(
    private val contentType: (DiaryGroup) -> Any?,
    private val items: List<DiaryGroup>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
