package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore

// Composable content of the embedding and search section of the memory settings screen,
// with its summaries and setting items.
@Composable
private fun SearchSectionContent(
    context: Context,
    selectedEmbeddingConfigId: MutableState<String?>,
    vectorWeight: MutableState<Float>,
    keywordWeight: MutableState<Float>,
    chunkSize: MutableState<Int>,
    chunkOverlap: MutableState<Int>,
    decayDays: MutableState<Int>,
    resultLimit: MutableState<Int>,
    minScore: MutableState<Float>,
    showEmbeddingPicker: MutableState<Boolean>,
    showWeightDialog: MutableState<Boolean>,
    showChunkDialog: MutableState<Boolean>,
    showDecayDialog: MutableState<Boolean>,
    showFilterDialog: MutableState<Boolean>,
    onConfigureEmbedding: () -> Unit,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    Column(
            modifier = Modifier,
        verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.memory_embedding_guide),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // The config list is read once, when this section enters composition, because remember
            // has no keys. Configs added or removed elsewhere show up only after the section is
            // recomposed from scratch.
            val embeddingConfigs = remember { DataStore.getEmbeddingConfigs(context) }
            val effectiveConfigId = selectedEmbeddingConfigId.value
            // Despite its name, this holds the matching config object, not an id. A null or empty
            // id gives null. So does an id that matches no config in the list, such as one left
            // over after a deletion.
            val activeConfigId = if (effectiveConfigId.isNullOrEmpty()) {
                null
            } else {
                embeddingConfigs.firstOrNull { it.id == selectedEmbeddingConfigId.value }
            }
            // With no valid selection, the summary shows the first config as the default. The
            // not-configured text appears only when the list is empty.
            val embeddingSummary = when {
                activeConfigId != null -> stringResource(
                    R.string.memory_embedding_selected,
                    activeConfigId.name.ifBlank { stringResource(R.string.embedding_unnamed) },
                    activeConfigId.modelName
                )
                embeddingConfigs.isNotEmpty() -> embeddingConfigs.first().let { first ->
                    stringResource(
                        R.string.memory_embedding_default_with_name,
                        first.name.ifBlank { stringResource(R.string.embedding_unnamed) },
                        first.modelName
                    )
                }
                else -> stringResource(R.string.memory_embedding_not_configured)
            }
            // This lambda is keyed on the list and the callback, so it is rebuilt only when the
            // callback changes. An empty list sends the user to configuration instead of opening
            // the picker.
            val onEmbeddingClick = remember(embeddingConfigs, onConfigureEmbedding) {
                { if (embeddingConfigs.isEmpty()) onConfigureEmbedding() else { showEmbeddingPicker.value = true } }
            }
            SettingsItem(
                icon = Icons.Default.Search,
                title = stringResource(R.string.memory_embedding_model),
                summary = embeddingSummary,
                onClick = onEmbeddingClick
            )

            // These click lambdas are remembered without keys, so they keep writing to the first
            // MutableState instances passed in. Callers must pass the same state objects on every
            // recomposition.
            SettingsItem(
                icon = Icons.Default.Scale,
                title = stringResource(R.string.memory_vector_keyword_weight),
                summary = stringResource(R.string.memory_weight_summary, "%.2f".format(vectorWeight.value), "%.2f".format(keywordWeight.value)),
                    onClick = remember { { showWeightDialog.value = true } }
            )
            Text(
                text = stringResource(R.string.memory_score_formula),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
            SettingsItem(
                icon = Icons.Default.ContentCut,
                title = stringResource(R.string.memory_chunk_params),
                summary = stringResource(R.string.memory_chunk_summary, chunkSize.value, chunkOverlap.value),
                    onClick = remember { { showChunkDialog.value = true } }
            )
            Text(
                text = stringResource(R.string.memory_chunk_desc),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
            SettingsItem(
                icon = Icons.Default.Timer,
                title = stringResource(R.string.memory_decay_half_life),
                summary = stringResource(R.string.memory_days_value, decayDays.value),
                    onClick = remember { { showDecayDialog.value = true } }
            )
            Text(
                text = stringResource(R.string.memory_decay_desc),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
            // Only minScore is rounded to two decimals; for example, 0.355 may show as "0.35" or
            // "0.36". The limit is shown as the raw integer.
            SettingsItem(
                icon = Icons.Default.FilterList,
                title = stringResource(R.string.memory_result_filter_title),
                summary = stringResource(R.string.memory_result_filter_summary, resultLimit.value, "%.2f".format(minScore.value)),
                    onClick = remember { { showFilterDialog.value = true } }
            )
            Text(
                text = stringResource(R.string.memory_result_filter_desc),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
        }
}
