/*
 * Builds one embedding config row by taking the config at index, wrapping edit and delete into
 * remembered no-argument actions, and passing both to EmbeddingConfigCard.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.renveren.solme.data.model.EmbeddingConfig

@Composable
internal fun LazyItemScope.EmbeddingConfigItemContent(items: List<EmbeddingConfig>, index: Int, onEditModel: Function1<String, Unit>, context: Context, configs: MutableState<List<EmbeddingConfig>>) {
    val config = items[index]
    val onEdit = remember(onEditModel, config) {
        EditModelAction(onEditModel, config)
    }
    // Keyed on context and config but not on configs, so the action keeps the list state it
    // captured when it was first built.
    val onDelete = remember(context, config) {
        DeleteEmbeddingConfigAction(context, config, configs)
    }
    EmbeddingConfigCard(config, onEdit, onDelete)
}
