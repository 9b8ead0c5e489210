/*
 * Adapts a per-sticker content-type function to the index-based callback of a lazy grid, via
 * items[index].
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.sticker.StickerEntity

class StickerPanelContentType(
    private val contentType: Function1<StickerEntity, Any?>,
    private val items: List<StickerEntity>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
