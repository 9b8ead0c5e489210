/*
 * Turns an edit callback that takes an id into a no-argument click handler by passing in the bound
 * config's id.
 */
package com.renveren.solme.ui.settings

import com.renveren.solme.data.model.EmbeddingConfig

/**
 * 点击卡片时编辑该向量配置。
 */
internal class EditModelAction(private val onEditModel: (String) -> Unit, private val config: EmbeddingConfig) : Function0<Unit> {
    override fun invoke() {
        onEditModel(config.id)
    }
}
