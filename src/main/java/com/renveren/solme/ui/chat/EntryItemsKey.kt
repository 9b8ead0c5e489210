/*
 * Maps a lazy-list index to the key of the diary entry there.
 */
package com.renveren.solme.ui.chat

private class EntryItemsKey(
    private val key: (DiaryEntry) -> Any,
    private val items: List<DiaryEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
