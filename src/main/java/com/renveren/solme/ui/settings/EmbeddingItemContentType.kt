/*
 * Converts a per-config content-type function into the index-based form a lazy list asks for, by
 * looking up items at that index. An out-of-range index throws.
 */
package com.renveren.solme.ui.settings

import com.renveren.solme.data.model.EmbeddingConfig

/**
 * 按索引取向量配置列表项的 contentType。
 */
public class EmbeddingItemContentType(private val  contentType: Function1<EmbeddingConfig, Any?>, private val  items: List<EmbeddingConfig>) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return contentType(this.items.get(index))
    }
}
