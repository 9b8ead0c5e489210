package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.ui.components.SolmeSlider

@Composable
private fun WeightDialog(
    initialVector: Float,
    initialKeyword: Float,
    onDismiss: () -> Unit,
    onConfirm: (Float, Float) -> Unit
) {
    // The sliders edit local copies that are seeded once. The caller sees the values only through
    // onConfirm, and dismissing discards them.
    var vector by remember { mutableStateOf(initialVector) }
    var keyword by remember { mutableStateOf(initialKeyword) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { WeightDialogConfirm(onConfirm, vector, keyword) },
        dismissButton = { WeightDialogDismiss(onDismiss) },
        title = { WeightDialogTitle() },
        text = {
            WeightDialogContent(
                getVector = { vector },
                setVector = { vector = it },
                getKeyword = { keyword },
                setKeyword = { keyword = it }
            )
        }
    )
}

@Composable
private fun WeightDialogTitle() {
    Text(stringResource(R.string.memory_weight_dialog))
}

@Composable
private fun WeightDialogContent(
    getVector: () -> Float,
    setVector: (Float) -> Unit,
    getKeyword: () -> Float,
    setKeyword: (Float) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The format uses the default locale, so the decimal separator may be a comma. The value
        // is rounded to two places, so 0.756 shows as "0.76".
        Text(stringResource(R.string.memory_vector_weight_value, String.format("%.2f", getVector())), style = MaterialTheme.typography.bodyMedium)
        // Each weight is clamped to 0..1 on its own. Nothing keeps the two weights summing to any
        // fixed total.
        SolmeSlider(value = getVector(), onValueChange = setVector, valueRange = 0f..1f)
        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.memory_keyword_weight_value, String.format("%.2f", getKeyword())), style = MaterialTheme.typography.bodyMedium)
        SolmeSlider(value = getKeyword(), onValueChange = setKeyword, valueRange = 0f..1f)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.memory_score_formula_dialog),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

@Composable
private fun WeightDialogConfirm(onConfirm: (Float, Float) -> Unit, vector: Float, keyword: Float) {
    TextButton(onClick = { onConfirm(vector, keyword) }) { Text(stringResource(R.string.memory_confirm)) }
}

@Composable
private fun WeightDialogDismiss(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.memory_cancel)) }
}

@Composable
private fun ChunkDialog(chunk: Int, keywordChunk: Int, onDismiss: () -> Unit, onConfirm: (Int, Int) -> Unit) {
    // These shadow the parameters. The remembered text is seeded only on first composition, so
    // later changes to the passed sizes are ignored while the dialog stays open.
    var chunk by remember { mutableStateOf(chunk.toString()) }
    var keywordChunk by remember { mutableStateOf(keywordChunk.toString()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ChunkDialogConfirm(onConfirm, chunk, keywordChunk) },
        dismissButton = { ChunkDialogDismiss(onDismiss) },
        title = { ChunkDialogTitle() },
        text = {
            ChunkDialogText(
                getChunk = { chunk },
                setChunk = { chunk = it },
                getKeywordChunk = { keywordChunk },
                setKeywordChunk = { keywordChunk = it }
            )
        }
    )
}

@Composable
private fun ChunkDialogTitle() {
    Text(stringResource(R.string.memory_chunk_dialog))
}

@Composable
private fun ChunkDialogText(
    getChunk: () -> String,
    setChunk: (String) -> Unit,
    getKeywordChunk: () -> String,
    setKeywordChunk: (String) -> Unit
) {
    Column {
        CountOutlinedField(
            value = getChunk(),
            onValueChange = setChunk,
            label = stringResource(R.string.memory_embedding_chunk_size),
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        CountOutlinedField(
            value = getKeywordChunk(),
            onValueChange = setKeywordChunk,
            label = stringResource(R.string.memory_bm25_chunk_size),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun ChunkDialogConfirm(onConfirm: (Int, Int) -> Unit, chunk: String, keywordChunk: String) {
    // Empty or non-numeric text becomes 0 rather than blocking confirm. A negative number such as
    // "-5" still parses and is passed on unchanged.
    TextButton(onClick = { onConfirm(chunk.toIntOrNull() ?: 0, keywordChunk.toIntOrNull() ?: 0) }) { Text(stringResource(R.string.memory_confirm)) }
}

@Composable
private fun ChunkDialogDismiss(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.memory_cancel)) }
}
