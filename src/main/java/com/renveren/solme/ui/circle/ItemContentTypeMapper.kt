/*
 * Adapts a per-item contentType function to the index-based form a lazy list calls, by passing
 * items[index] to it.
 */
package com.renveren.solme.ui.circle

import com.renveren.solme.data.model.MomentComment

/** 评论列表 item contentType 映射 */
internal class ItemContentTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<MomentComment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
