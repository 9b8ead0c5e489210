/*
 * Index-to-item adapter for keys: it returns the key computed from the config at that index, so
 * the key function must give each config a distinct value.
 */
package com.renveren.solme.ui.settings

import com.renveren.solme.data.model.EmbeddingConfig

/**
 * 按索引取向量配置列表项的 key。
 */
public class EmbeddingItemKey(private val  key: Function1<EmbeddingConfig, Any>, private val  items: List<EmbeddingConfig>) : Function1<Int, Any> {
    public override fun invoke(index: Int): Any {
        return key(this.items.get(index))
    }
}
