package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.memory.MemoryConfig
import kotlinx.coroutines.launch

private fun handleConversationIndexToggled(
    context: Context,
    conversationId: String,
    enabledState: MutableState<Boolean>,
    incoming: Boolean,
) {
    // Update the UI state first so the toggle reflects the choice at once, then persist it for
    // this conversation.
    enabledState.value = incoming
    MemoryConfig.setConversationIndexEnabled(context, conversationId, incoming)
}

private fun dismissWeightsDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

private fun confirmWeights(
    context: Context,
    conversationId: String,
    vectorState: androidx.compose.runtime.MutableState<Float>,
    keywordState: androidx.compose.runtime.MutableState<Float>,
    showState: androidx.compose.runtime.MutableState<Boolean>,
    parsedVector: Float,
    parsedKeyword: Float,
) {
    // No range check happens here. The values are shown and stored exactly as the caller parsed
    // them, and each weight is saved on its own.
    vectorState.value = parsedVector
    keywordState.value = parsedKeyword
    MemoryConfig.setVectorWeight(context, conversationId, parsedVector)
    MemoryConfig.setKeywordWeight(context, conversationId, parsedKeyword)
    showState.value = false
}

private fun dismissChunkDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

private fun confirmChunk(
    context: Context,
    conversationId: String,
    maxTokensState: androidx.compose.runtime.MutableState<Int>,
    overlapTokensState: androidx.compose.runtime.MutableState<Int>,
    showState: androidx.compose.runtime.MutableState<Boolean>,
    parsedMaxTokens: Int,
    parsedOverlapTokens: Int,
) {
    // Max and overlap are stored independently, with no check between them.
    maxTokensState.value = parsedMaxTokens
    overlapTokensState.value = parsedOverlapTokens
    MemoryConfig.setChunkMaxTokens(context, conversationId, parsedMaxTokens)
    MemoryConfig.setChunkOverlapTokens(context, conversationId, parsedOverlapTokens)
    showState.value = false
}

private fun dismissHalfLifeDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

private fun confirmHalfLife(
    context: Context,
    conversationId: String,
    daysState: androidx.compose.runtime.MutableState<Int>,
    showState: androidx.compose.runtime.MutableState<Boolean>,
    parsedDays: Int,
) {
    daysState.value = parsedDays
    MemoryConfig.setTemporalDecayHalfLifeDays(context, conversationId, parsedDays)
    showState.value = false
}

private fun dismissMaxResultsDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

private fun confirmMaxResults(
    context: Context,
    conversationId: String,
    maxState: androidx.compose.runtime.MutableState<Int>,
    minScoreState: androidx.compose.runtime.MutableState<Float>,
    showState: androidx.compose.runtime.MutableState<Boolean>,
    parsedMax: Int,
    parsedMinScore: Float,
) {
    maxState.value = parsedMax
    minScoreState.value = parsedMinScore
    MemoryConfig.setMaxResults(context, conversationId, parsedMax)
    MemoryConfig.setMinScore(context, conversationId, parsedMinScore)
    showState.value = false
}

private fun dismissEmbeddingDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

private fun dismissEmbeddingDialogThen(
    dismiss: () -> Unit,
    showState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Hide the dialog before running the caller's callback, so the callback sees it closed.
    showState.value = false
    dismiss()
}

private fun selectEmbeddingConfig(
    context: Context,
    conversationId: String,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    selectionState: androidx.compose.runtime.MutableState<String>,
    showDialogState: androidx.compose.runtime.MutableState<Boolean>,
    rebuildingState: androidx.compose.runtime.MutableState<Boolean>,
    progressState: androidx.compose.runtime.MutableState<RebuildProgress>,
    configId: String,
) {
    // Read the current config before the new id is stored, because the comparison below needs the
    // old endpoint and model.
    val previousConfig = MemoryConfig.getEmbeddingConfigForConversation(context, conversationId)
    MemoryConfig.setEmbeddingConfigId(context, conversationId, configId)
    selectionState.value = configId
    showDialogState.value = false

    // Re-index only when the endpoint or model actually changed.
    val newConfig = MemoryConfig.getEmbeddingConfigForConversation(context, conversationId)
    // The key is "baseUrl|modelName". Two config ids with the same endpoint and model give equal
    // keys and skip re-indexing. Going from no config to one, or back, gives a null key on one
    // side only, so it re-indexes. When both are null, nothing happens.
    val previousKey = previousConfig?.let { "${it.baseUrl}|${it.modelName}" }
    val newKey = newConfig?.let { "${it.baseUrl}|${it.modelName}" }
    if (previousKey != newKey) {
        // The dialog is already closed and the id already saved before the rebuild is launched, so
        // the selection stays in place even if the rebuild fails.
        coroutineScope.launch {
            memorySearchEmbeddingRebuild(
                context = context,
                conversationId = conversationId,
                rebuildingState = rebuildingState,
                progressState = progressState,
            )
        }
    }
}

private fun confirmRebuild(
    dismissDialogState: androidx.compose.runtime.MutableState<Boolean>,
    showConfirmState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Swap one dialog for the confirmation dialog by closing the first and opening the second.
    dismissDialogState.value = false
    showConfirmState.value = true
}

private fun dismissRebuildDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

@Composable
private fun memorySearchRebuildConfirmButton(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    conversationId: String,
    rebuildingState: androidx.compose.runtime.MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    progressState: androidx.compose.runtime.MutableState<RebuildProgress>,
) {
    // The click lambda is rebuilt only when the scope, context or conversation changes. The state
    // holders and snackbar host are captured from the composition that created it.
    val onClick = androidx.compose.runtime.remember(coroutineScope, context, conversationId) {
        {
            // Clear the dialog flag before launching, so the dialog is gone when the rebuild
            // starts.
            rebuildingState.value = false
            startRebuild(coroutineScope, context, conversationId, snackbarHostState, progressState)
        }
    }
    TextButton(onClick = onClick, content = { rebuildText() })
}

@Composable
private fun memorySearchRebuildDismissButton(
    rebuildingState: androidx.compose.runtime.MutableState<Boolean>,
) {
    val onClick = androidx.compose.runtime.remember { { rebuildingState.value = false } }
    TextButton(onClick = onClick, content = { cancelText() })
}

private fun dismissRebuildStartDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

@Composable
private fun memorySearchRebuildStartButton(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    conversationId: String,
    rebuildingState: androidx.compose.runtime.MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    progressState: androidx.compose.runtime.MutableState<RebuildProgress>,
) {
    // Same keying as the confirm button: only scope, context and conversation id renew the lambda.
    val onClick = androidx.compose.runtime.remember(coroutineScope, context, conversationId) {
        {
            rebuildingState.value = false
            startRebuild(coroutineScope, context, conversationId, snackbarHostState, progressState)
        }
    }
    TextButton(onClick = onClick, content = { startRebuildText() })
}

@Composable
private fun memorySearchConfirmDismissButton(
    rebuildingState: androidx.compose.runtime.MutableState<Boolean>,
) {
    val onClick = androidx.compose.runtime.remember { { rebuildingState.value = false } }
    TextButton(onClick = onClick, content = { goBackText() })
}

private fun dismissRebuildProgressDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

@Composable
private fun memorySearchProgressDismissButton(
    progressDialogState: androidx.compose.runtime.MutableState<Boolean>,
) {
    val onClick = androidx.compose.runtime.remember { { progressDialogState.value = false } }
    TextButton(onClick = onClick, content = { doneText() })
}

private fun noOpAction() {
    // No-op callback.
}
