/*
 * Turns a per-item key function into an index-based one by passing items[index] to key.
 */
package com.renveren.solme.ui.circle

import com.renveren.solme.data.model.MomentComment

/** 评论列表 item key 映射 */
internal class ItemKeyMapper(
    private val key: (Any) -> Any,
    private val items: List<MomentComment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
