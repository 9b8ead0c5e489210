/*
 * Turns a per-sticker key function into the index-based key callback of a lazy grid; an index
 * outside items throws.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.sticker.StickerEntity

class StickerPanelKey(
    private val key: Function1<StickerEntity, Any>,
    private val items: List<StickerEntity>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
