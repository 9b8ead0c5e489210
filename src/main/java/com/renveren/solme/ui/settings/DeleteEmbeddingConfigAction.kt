/*
 * Invoking this deletes one embedding config by id and then reloads the whole list from DataStore
 * into the shared state, so the list reflects storage instead of removing the item locally.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.EmbeddingConfig

internal class DeleteEmbeddingConfigAction(private val context: Context, private val config: EmbeddingConfig, private val configs: MutableState<List<EmbeddingConfig>>) : Function0<Unit> {
    override fun invoke() {
        DataStore.deleteEmbeddingConfig(this.context, this.config.id)
        this.configs.value = DataStore.getEmbeddingConfigs(this.context)
    }
}
