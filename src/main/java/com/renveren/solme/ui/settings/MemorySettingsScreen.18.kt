/*
 * Shows a Compose settings screen for text chunking and memory search filtering, backed by a
 * Hilt-provided view model whose StateFlows are collected as Compose state. Tapping a row sets a
 * local flag that composes one of two dialogs. Each dialog keeps its own draft copy of the values,
 * keeps only digits in typed text, and applies fallbacks or lower bounds when the user confirms.
 * The confirm callbacks push the results to the view model and clear the flag, and the screen then
 * redraws from the updated flows.
 */
package com.renveren.solme.ui.settings

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.renveren.solme.R
import com.renveren.solme.ui.components.SolmeTextField
import kotlin.math.ceil

/**
 * Draws both sections and owns the two dialog visibility flags; all persisted values come from the
 * view model's flows, not from local state.
 */
@Composable
fun MemorySettingsScreen(

    viewModel: MemorySettingsViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    // Each collectAsState call recomposes the screen when its flow emits, so the subtitles and
    // dialog inputs follow the view model's latest values.
    val maxTokens by viewModel.maxTokensPerChunk.collectAsState()
    val overlapTokens by viewModel.overlapTokens.collectAsState()
    val chunkCount by viewModel.chunkCount.collectAsState()
    // These flags use remember rather than rememberSaveable, so an open dialog closes on a
    // configuration change such as rotation.
    var showChunkDialog by remember { mutableStateOf(false) }
    var showResultFilterDialog by remember { mutableStateOf(false) }
    val searchResultCount by viewModel.searchResultCount.collectAsState()
    val scoreThresholdPercent by viewModel.scoreThresholdPercent.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.memory_settings_title)) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            SettingsSectionTitle(stringResource(R.string.memory_chunking_section))

            // The subtitle is formatted with the current max and overlap values, so it changes as
            // soon as updateChunkParams causes the flows to emit.
            SettingsClickableItem(
                title = stringResource(R.string.memory_chunk_params_title),
                subtitle = stringResource(
                    R.string.memory_chunk_params_subtitle, maxTokens, overlapTokens
                ),
                onClick = { showChunkDialog = true }
            )

            Spacer(modifier = Modifier.height(24.dp))

            SettingsSectionTitle(stringResource(R.string.memory_search_results_section))

            SettingsClickableItem(
                title = stringResource(R.string.memory_result_filter_title),
                subtitle = stringResource(R.string.memory_result_filter_subtitle, searchResultCount, scoreThresholdPercent),
                onClick = { showResultFilterDialog = true }
            )

            // The dialog enters composition only while the flag is true, so its remembered drafts
            // are seeded again from the current values each time it opens.
            if (showChunkDialog) {
                ChunkDialog(
                    maxTokens = maxTokens,
                    overlapTokens = overlapTokens,
                    chunkCount = chunkCount,
                    onDismiss = { showChunkDialog = false },
                    onConfirm = { newMax, newOverlap ->
                        viewModel.updateChunkParams(newMax, newOverlap)
                        val minChunks = ceil(500.0 / newMax).toInt()
                        Toast.makeText(
                            context,
                            context.getString(R.string.memory_chunk_reprocess_toast, minChunks),
                            Toast.LENGTH_LONG
                        ).show()
                        showChunkDialog = false
                    }
                )
            }

            // The dialog receives the current count and threshold, and its confirm callback passes
            // them to the view model unchanged before closing.
            if (showResultFilterDialog) {
                ResultFilterDialog(
                    resultCount = searchResultCount,
                    thresholdPercent = scoreThresholdPercent,
                    onDismiss = { showResultFilterDialog = false },
                    onConfirm = { newCount, newPercent ->
                        viewModel.updateResultFilterParams(newCount, newPercent)
                        showResultFilterDialog = false
                    }
                )
            }
        }
    }
}

/**
 * Edits max and overlap token counts as text drafts and turns them into bounded integers only when
 * the user confirms.
 */
@Composable
private fun ChunkDialog(
    maxTokens: Int,
    overlapTokens: Int,
    chunkCount: Int,
    onDismiss: () -> Unit,
    onConfirm: (max: Int, overlap: Int) -> Unit
) {
    // remember has no key here, so if the incoming maxTokens or overlapTokens changes while the
    // dialog is open, the drafts keep what the user typed.
    var textMax by remember { mutableStateOf(maxTokens.toString()) }
    var textOverlap by remember { mutableStateOf(overlapTokens.toString()) }

    // On confirm, a field that is empty or too long to parse fails toIntOrNull and falls back to
    // 500 for max or 50 for overlap; max is then raised to at least 50, so a typed "20" becomes
    // 50, and overlap is raised to at least 0.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(stringResource(R.string.memory_chunk_params_title))
                Text(
                    text = stringResource(R.string.memory_chunk_current_count, chunkCount),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.memory_max_tokens_per_chunk),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Only digits are kept, so signs, decimal points and separators are dropped;
                // pasting "1,000" leaves "1000", and deleting everything leaves an empty draft
                // that the confirm fallback handles.
                SolmeTextField(
                    value = textMax,
                    onValueChange = { newValue ->
                        val digits = newValue.filter { it.isDigit() }
                        textMax = digits
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isSingleLine = true
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.memory_overlap_tokens),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Filtered like the max field, so overlap can only hold non-negative digit strings
                // or be empty.
                SolmeTextField(
                    value = textOverlap,
                    onValueChange = { newValue ->
                        val digits = newValue.filter { it.isDigit() }
                        textOverlap = digits
                    },
                    modifier = Modifier.fillMaxWidth(),
                    isSingleLine = true
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Static hint text below the inputs; it does not depend on the drafts.
                Text(
                    text = stringResource(R.string.memory_chunk_default_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val max = textMax.toIntOrNull() ?: 500
                val overlap = textOverlap.toIntOrNull() ?: 50
                onConfirm(max.coerceAtLeast(50), overlap.coerceAtLeast(0))
            }) {
                Text(stringResource(R.string.confirm_button))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel_button))
            }
        }
    )
}

/**
 * Edits the number of search results and a percentage threshold, keeping both as drafts until the
 * user confirms.
 */
@Composable
private fun ResultFilterDialog(
    resultCount: Int,
    thresholdPercent: Float,
    onDismiss: () -> Unit,
    onConfirm: (count: Int, percent: Float) -> Unit
) {
    var textCount by remember { mutableStateOf(resultCount.toString()) }
    // The slider draft starts from the threshold received when the dialog opened and is passed
    // back as a Float on confirm.
    var sliderPercent by remember { mutableStateOf(thresholdPercent) }

    // On confirm, an empty or unparseable count falls back to 10; no bound is applied here, so a
    // typed "0" is passed on as 0.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.memory_result_filter_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    text = stringResource(R.string.memory_search_result_count),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Only digits are kept, as in the chunk dialog, so the draft is a non-negative
                // number string or empty.
                OutlinedTextField(
                    value = textCount,
                    onValueChange = { newValue ->
                        val digits = newValue.filter { it.isDigit() }
                        textCount = digits
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Text(
                    text = stringResource(R.string.memory_score_threshold_percent),
                    style = MaterialTheme.typography.bodyMedium
                )
                // With 49 steps between 50 and 100 the slider has 51 positions, (100 − 50) / (49 +
                // 1) = 1 apart, so it snaps to whole percentages.
                Slider(
                    value = sliderPercent,
                    onValueChange = { sliderPercent = it },
                    valueRange = 50f..100f,
                    steps = 49,
                    modifier = Modifier.fillMaxWidth()
                )
                // toInt truncates, but because the slider snaps to whole numbers the label matches
                // the stored value, for example 73.0 is shown as 73.
                Text(
                    text = stringResource(R.string.memory_score_threshold_percent_value, sliderPercent.toInt()),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Hint text below the slider; like the other labels it comes from string resources
                // and ignores the drafts.
                Text(
                    text = stringResource(R.string.memory_result_filter_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val count = textCount.toIntOrNull() ?: 10
                onConfirm(count, sliderPercent)
            }) {
                Text(stringResource(R.string.confirm_button))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel_button))
            }
        }
    )
}
