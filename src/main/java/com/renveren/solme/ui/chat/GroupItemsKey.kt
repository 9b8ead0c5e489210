/*
 * Maps a lazy-list index to the key of the diary group there.
 */
package com.renveren.solme.ui.chat

private class GroupItemsKey(
    private val key: (DiaryGroup) -> Any,
    private val items: List<DiaryGroup>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
