/*
 * Tap handler that sends its sticker by calling onSendSticker with the sticker's id first and its
 * name second.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.local.sticker.StickerEntity

internal class StickerSendAction(
    private val onSendSticker: Function2<String, String, Unit>,
    private val sticker: StickerEntity
) : Function0<Unit> {
    override fun invoke() {
        onSendSticker(sticker.id, sticker.name)
    }
}
