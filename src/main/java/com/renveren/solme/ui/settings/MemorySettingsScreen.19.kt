package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.ui.components.SolmeSlider
import com.renveren.solme.ui.components.SolmeTextField

/**
 * These helpers only replace the state value. Any input filtering happens at the caller.
 */
private fun updatePromptsText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateDiaryText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateSearchQuery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateRebuildProgress(state: MutableState<RebuildProgress>, value: RebuildProgress) {
    state.value = value
}

private fun updateNumberInput(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updatePromptEditorText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateChunkSizeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateChunkOverlapText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun updateResultCountText(state: MutableState<String>, value: String) {
    state.value = value
}

@Composable
private fun ResultFilterContent(
    resultCountText: MutableState<String>,
    resultMinScore: MutableState<Float>,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.memory_max_results),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Every edit keeps only digits, so a pasted "1,5" becomes "15" and signs or decimals can
        // never be typed. An empty field is accepted here and resolved on save.
        SolmeTextField(
            value = resultCountText(resultCountText),
            onValueChange = { value ->
                updateResultCountText(resultCountText, value.filter { it.isDigit() })
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The label shows the score to two decimals, so 0.456 reads "0.46". The format uses the
        // default locale, so the separator may be a comma.
        Text(
            text = stringResource(
                R.string.memory_min_score_value,
                "%.2f".format(resultMinScore(resultMinScore)),
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The slider keeps the minimum score within 0 to 1.
        SolmeSlider(
            value = resultMinScore(resultMinScore),
            onValueChange = { value -> setResultMinScore(resultMinScore, value) },
            valueRange = 0f..1f,
        )
        Text(
            text = stringResource(R.string.memory_result_filter_default_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ResultFilterConfirmButton(
    onConfirm: (Int, Float) -> Unit,
    resultCountText: MutableState<String>,
    resultMinScore: MutableState<Float>,
) {
    // A digits-only count too long for Int, such as "99999999999", makes toIntOrNull return null,
    // so it also falls back to 10.
    TextButton(
        onClick = {
            // An empty or unparsable count falls back to 10, and the count never drops below 1.
            val count = resultCountText(resultCountText).toIntOrNull()
            onConfirm((count ?: 10).coerceAtLeast(1), resultMinScore(resultMinScore))
        },
        content = { Text(stringResource(R.string.shortcuts_save)) },
    )
}

@Composable
private fun ResultFilterCancelButton(
    onCancel: () -> Unit,
) {
    TextButton(
        onClick = onCancel,
        content = { Text(stringResource(R.string.common_cancel)) },
    )
}
