/*
 * Handles the memory-search settings actions: switching a conversation's embedding configuration
 * and the buttons of the rebuild and progress dialogs. selectEmbeddingConfig saves the new id,
 * updates the caller's selection and dialog flags, and starts a re-index only when the endpoint or
 * model changed. The button composables work on the caller's MutableState flags: each one clears
 * rebuildingState or progressDialogState. The confirm and start buttons then call startRebuild
 * with the same scope, conversation, snackbar and progress state.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.memory.MemoryConfig
import kotlinx.coroutines.launch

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
    // The previous config must be read before setEmbeddingConfigId overwrites it, or the
    // comparison below would see the new values on both sides.
    val previousConfig = MemoryConfig.getEmbeddingConfigForConversation(context, conversationId)
    MemoryConfig.setEmbeddingConfigId(context, conversationId, configId)
    selectionState.value = configId
    showDialogState.value = false

    // Re-index only when the endpoint or model actually changed.
    val newConfig = MemoryConfig.getEmbeddingConfigForConversation(context, conversationId)
    // A null config gives a null key, so moving from no config to one triggers a rebuild, while
    // null to null does not. For example, "u|m1" against "u|m2" differs and rebuilds, but a new id
    // with the same URL and model does not.
    val previousKey = previousConfig?.let { "${it.baseUrl}|${it.modelName}" }
    val newKey = newConfig?.let { "${it.baseUrl}|${it.modelName}" }
    if (previousKey != newKey) {
        // Launching in the caller's scope lets the dialog close at once, and the rebuild lasts
        // only as long as that scope.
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

@Composable
private fun memorySearchRebuildConfirmButton(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    conversationId: String,
    rebuildingState: androidx.compose.runtime.MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    progressState: androidx.compose.runtime.MutableState<RebuildProgress>,
) {
    // The lambda is remembered and is created again only when the scope, context or conversationId
    // key changes.
    val onClick = androidx.compose.runtime.remember(coroutineScope, context, conversationId) {
        {
            // The dialog flag is cleared before the rebuild starts, so the dialog closes as soon
            // as the button is pressed.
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
    // Having no keys, this lambda is created once and reused on every recomposition.
    val onClick = androidx.compose.runtime.remember { { rebuildingState.value = false } }
    TextButton(onClick = onClick, content = { cancelText() })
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

@Composable
private fun memorySearchProgressDismissButton(
    progressDialogState: androidx.compose.runtime.MutableState<Boolean>,
) {
    // This only hides the progress dialog and does not touch the rebuild coroutine.
    val onClick = androidx.compose.runtime.remember { { progressDialogState.value = false } }
    TextButton(onClick = onClick, content = { doneText() })
}
