/*
 * Renders the search rows of the memory settings screen and saves each toggle change to
 * MemoryConfig under the given ownerId. The two private handlers first set the MutableState that
 * the switch reads for its checked value and subtitle, then persist the choice.
 * MemorySearchSection reads those states when it recomposes, so a toggle flips its own switch at
 * once and, for vector search, shows or hides the embedding model options. The embedding-related
 * states are only passed on to EmbeddingModelOptions.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.TextFormat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig

/**
 * Handles the keyword search switch; callers pass the same state object that MemorySearchSection
 * reads for that switch's checked value.
 */
private fun onFtsToggled(
    context: Context,
    ownerId: String,
    ftsEnabledState: MutableState<Boolean>,
    value: Boolean,
) {
    // The state is set before saving so the switch, whose checked value reads this state, moves on
    // the next recomposition; without this line the setting would be saved but the switch would
    // stay where it was.
    ftsEnabledState.isFtsEnabled = value
    // The choice is stored per ownerId, so each owner keeps its own keyword search setting.
    MemoryConfig.setFtsEnabled(context, ownerId, value)
}

/**
 * Works like onFtsToggled but for vector search; the value set here also decides whether the
 * embedding model options are shown.
 */
private fun onVectorToggled(
    context: Context,
    ownerId: String,
    vectorSearchEnabledState: MutableState<Boolean>,
    value: Boolean,
) {
    // Setting this to false collapses the AnimatedVisibility block in MemorySearchSection on the
    // next recomposition.
    vectorSearchEnabledState.isVectorSearchEnabled = value
    MemoryConfig.setVectorSearchEnabled(context, ownerId, value)
}

// Keyword and vector search toggles, the embedding model options shown while vector
// search is on, and the conversation history toggle.
@Composable
private fun ColumnScope.MemorySearchSection(
    context: Context,
    ownerId: String,
    ftsEnabledState: MutableState<Boolean>,
    vectorSearchEnabledState: MutableState<Boolean>,
    onSwitchToCloud: () -> Unit,
    embeddingModelState: MutableState<String>,
    bgeModelConfigState: MutableState<BgeModelConfig>,
    bgeSmallDownloadState: MutableState<BgeDownloadState>,
    bgeM3DownloadState: MutableState<BgeDownloadState>,
    bgeSmallProgressState: MutableState<Float>,
    bgeM3ProgressState: MutableState<Float>,
    bgeSmallOverallProgressState: MutableState<Float>,
    bgeM3OverallProgressState: MutableState<Float>,
    downloadErrorMsgState: MutableState<String?>,
    showReDownloadConfirmState: MutableState<BgeDownloadFlavor?>,
    pendingSnapshotFlavorState: MutableState<BgeDownloadFlavor?>,
    snapshotSelectionVisibleState: MutableState<Boolean>,
    isSwitchingModelState: MutableState<Boolean>,
    historyEnabledState: MutableState<Boolean>,
) {
    // The callback is remembered with context and ownerId as keys, so recomposition reuses the
    // same lambda until either key changes.
    SettingsToggleItem(
        icon = Icons.Default.TextFormat,
        title = stringResource(R.string.memory_fts_keyword_search),
        subtitle = stringResource(
            if (ftsEnabledState.isFtsEnabled) R.string.memory_fts_on
            else R.string.memory_fts_off,
        ),
        checked = ftsEnabledState.isFtsEnabled,
        onCheckedChange = remember(context, ownerId) {
            { value -> onFtsToggled(context, ownerId, ftsEnabledState, value) }
        },
    )

    SettingsToggleItem(
        icon = Icons.Default.Search,
        title = stringResource(R.string.memory_enable_vector_search),
        subtitle = stringResource(
            if (vectorSearchEnabledState.isVectorSearchEnabled) R.string.memory_vector_on
            else R.string.memory_vector_off,
        ),
        checked = vectorSearchEnabledState.isVectorSearchEnabled,
        onCheckedChange = remember(context, ownerId) {
            { value -> onVectorToggled(context, ownerId, vectorSearchEnabledState, value) }
        },
    )

    // Turning vector search on expands and fades the options in; turning it off shrinks and fades
    // them out.
    AnimatedVisibility(
        visible = vectorSearchEnabledState.isVectorSearchEnabled,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
    ) {
        // The arguments are positional, so their order must match the parameter order of
        // EmbeddingModelOptions.
        EmbeddingModelOptions(
            onSwitchToCloud,
            context,
            embeddingModelState,
            bgeModelConfigState,
            bgeSmallDownloadState,
            bgeM3DownloadState,
            bgeSmallProgressState,
            bgeM3ProgressState,
            bgeSmallOverallProgressState,
            bgeM3OverallProgressState,
            downloadErrorMsgState,
            showReDownloadConfirmState,
            pendingSnapshotFlavorState,
            snapshotSelectionVisibleState,
            isSwitchingModelState,
        )
    }

    // Unlike the two search toggles, this subtitle shows the same hint whether the switch is on or
    // off.
    SettingsToggleItem(
        icon = Icons.Default.Chat,
        title = stringResource(R.string.memory_index_conversation_history),
        subtitle = stringResource(R.string.memory_index_conversation_hint),
        checked = historyEnabledState.isConversationHistoryEnabled,
        onCheckedChange = remember(context, ownerId) {
            { value -> onConversationHistoryToggled(context, ownerId, historyEnabledState, value) }
        },
    )
}
