package com.renveren.solme.ui.circle

import kotlin.jvm.internal.Lambda

class MomentDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * Maps a list position to that item's content type; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
