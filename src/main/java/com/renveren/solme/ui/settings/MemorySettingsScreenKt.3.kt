package com.renveren.solme.ui.settings

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.ui.theme.LocalSolmeColors
import kotlinx.coroutines.launch

/**
 * Settings screen for one conversation's memory search. Every confirmed change is written to
 * MemoryConfig under conversationId and then followed by syncMemorySettings, so the stored values
 * and the synced state move together.
 */
@Composable
fun MemorySearchSectionScreen(
    conversationId: String,
    onBack: () -> Unit = {},
    onManageConfigs: () -> Unit = {},
) {
    // Each setting below is read from MemoryConfig once, on first composition, and cached in
    // remembered state. From then on the handlers update the state and the stored value side by
    // side.
    val context = LocalContext.current
    val solmeColors = LocalSolmeColors.current
    val coroutineScope = rememberCoroutineScope()
    // Remembered so the same host survives recomposition. It shows the message when no AI config
    // is available for embeddings.
    val snackbarHostState = remember { SnackbarHostState() }

    // ── 开关状态 ──
    var vectorEnabled by remember { mutableStateOf(MemoryConfig.isVectorSearchEnabled(context, conversationId)) }
    var ftsEnabled by remember { mutableStateOf(MemoryConfig.isFtsEnabled(context, conversationId)) }
    var conversationIndexEnabled by remember { mutableStateOf(MemoryConfig.isConversationIndexEnabled(context, conversationId)) }

    // ── 权重 ──
    var vectorWeight by remember { mutableStateOf(MemoryConfig.getVectorWeight(context, conversationId)) }
    var keywordWeight by remember { mutableStateOf(MemoryConfig.getKeywordWeight(context, conversationId)) }

    // ── 分块 ──
    var chunkMaxTokens by remember { mutableStateOf(MemoryConfig.getChunkMaxTokens(context, conversationId)) }
    var chunkOverlapTokens by remember { mutableStateOf(MemoryConfig.getChunkOverlapTokens(context, conversationId)) }

    // ── 时间衰减 ──
    var temporalDecayHalfLifeDays by remember {
        mutableStateOf(MemoryConfig.getTemporalDecayHalfLifeDays(context, conversationId))
    }

    // ── 结果过滤 ──
    var maxResults by remember { mutableStateOf(MemoryConfig.getMaxResults(context, conversationId)) }
    var minScore by remember { mutableStateOf(MemoryConfig.getMinScore(context, conversationId)) }

    // ── 对话框 ──
    var showWeightDialog by remember { mutableStateOf(false) }
    var showChunkDialog by remember { mutableStateOf(false) }
    var showTemporalDecayDialog by remember { mutableStateOf(false) }
    var showResultFilterDialog by remember { mutableStateOf(false) }

    // ── 嵌入配置选择 ──
    var showEmbeddingConfigDialog by remember { mutableStateOf(false) }
    // Written only through onSelect below. Note that setEmbeddingConfigId takes configId before
    // conversationId, unlike the other setters.
    var selectedEmbeddingConfigId by remember { mutableStateOf(MemoryConfig.getEmbeddingConfigId(context, conversationId)) }
    var showConfirmDialog by remember { mutableStateOf(false) }
    var showInfoDialog by remember { mutableStateOf(false) }
    var showSnackbarDialog by remember { mutableStateOf(false) }
    // Non-null while a vector index rebuild has reported progress. It is the only thing that makes
    // the blocking progress dialog appear.
    var rebuildProgress by remember { mutableStateOf<RebuildProgress?>(null) }

    Scaffold(
        topBar = { MemoryTopBar(onBack) },
        snackbarHost = { MemorySnackbarHost(snackbarHostState) },
        containerColor = solmeColors.pageBg,
    ) { padding ->
        MemoryContent(
            padding = padding,
            vectorEnabled = vectorEnabled,
            conversationIndexEnabled = conversationIndexEnabled,
            ftsEnabled = ftsEnabled,
            selectedEmbeddingConfigId = selectedEmbeddingConfigId,
            vectorWeight = vectorWeight,
            keywordWeight = keywordWeight,
            chunkMaxTokens = chunkMaxTokens,
            chunkOverlapTokens = chunkOverlapTokens,
            temporalDecayHalfLifeDays = temporalDecayHalfLifeDays,
            maxResults = maxResults,
            minScore = minScore,
            onVectorToggle = {
                vectorEnabled = it
                MemoryConfig.setVectorSearchEnabled(context, conversationId, it)
                MemoryConfig.syncMemorySettings(context, conversationId)
            },
            onIndexToggle = {
                conversationIndexEnabled = it
                MemoryConfig.setConversationIndexEnabled(context, conversationId, it)
                MemoryConfig.syncMemorySettings(context, conversationId)
            },
            onFtsToggle = {
                ftsEnabled = it
                MemoryConfig.setFtsEnabled(context, conversationId, it)
                MemoryConfig.syncMemorySettings(context, conversationId)
            },
            onEditVectorWeight = { showWeightDialog = true },
            onEditChunk = { showChunkDialog = true },
            onEditTemporalDecay = { showTemporalDecayDialog = true },
            onEditResultFilter = { showResultFilterDialog = true },
            onSelectEmbedding = { showEmbeddingConfigDialog = true },
            onManageConfigs = onManageConfigs,
        )
    }

    // Both weights are committed together on confirm, and sync runs only after both setters.
    // Dismissing keeps the earlier pair untouched.
    if (showWeightDialog) {
        WeightDialog(
            initialVectorWeight = vectorWeight,
            initialKeywordWeight = keywordWeight,
            onDismiss = { showWeightDialog = false },
            onConfirm = { vw, kw ->
                vectorWeight = vw
                keywordWeight = kw
                MemoryConfig.setVectorWeight(context, conversationId, vw)
                MemoryConfig.setKeywordWeight(context, conversationId, kw)
                MemoryConfig.syncMemorySettings(context, conversationId)
                showWeightDialog = false
            },
        )
    }

    // Max and overlap tokens are stored as a pair before one sync, so sync never sees one new
    // value mixed with one old value.
    if (showChunkDialog) {
        ChunkDialog(
            initialMaxTokens = chunkMaxTokens,
            initialOverlapTokens = chunkOverlapTokens,
            onDismiss = { showChunkDialog = false },
            onConfirm = { maxTokens, overlapTokens ->
                chunkMaxTokens = maxTokens
                chunkOverlapTokens = overlapTokens
                MemoryConfig.setChunkMaxTokens(context, conversationId, maxTokens)
                MemoryConfig.setChunkOverlapTokens(context, conversationId, overlapTokens)
                MemoryConfig.syncMemorySettings(context, conversationId)
                showChunkDialog = false
            },
        )
    }

    // The dialog starts from the current half-life. Its result is stored unchanged, and dismissing
    // keeps the old value.
    if (showTemporalDecayDialog) {
        NumberInputDialog(
            title = stringResource(R.string.memory_decay_dialog_title),
            initialValue = temporalDecayHalfLifeDays,
            hint = stringResource(R.string.memory_decay_dialog_hint),
            onDismiss = { showTemporalDecayDialog = false },
            onConfirm = { value ->
                temporalDecayHalfLifeDays = value
                MemoryConfig.setTemporalDecayHalfLifeDays(context, conversationId, value)
                MemoryConfig.syncMemorySettings(context, conversationId)
                showTemporalDecayDialog = false
            },
        )
    }

    // The result limit and minimum score are saved as a pair, then synced once.
    if (showResultFilterDialog) {
        ResultFilterDialog(
            initialMaxResults = maxResults,
            initialMinScore = minScore,
            onDismiss = { showResultFilterDialog = false },
            onConfirm = { mr, ms ->
                maxResults = mr
                minScore = ms
                MemoryConfig.setMaxResults(context, conversationId, mr)
                MemoryConfig.setMinScore(context, conversationId, ms)
                MemoryConfig.syncMemorySettings(context, conversationId)
                showResultFilterDialog = false
            },
        )
    }

    // The selection dialog is closed right after onSelect launches the check. The follow-up dialog
    // opens later, once the availability result is known.
    if (showEmbeddingConfigDialog) {
        EmbeddingConfigSelectDialog(
            conversationId = conversationId,
            onDismiss = { showEmbeddingConfigDialog = false },
            onReset = {
                onManageConfigs()
                showEmbeddingConfigDialog = false
            },
            onSelect = { configId ->
                selectedEmbeddingConfigId = configId
                MemoryConfig.setEmbeddingConfigId(context, configId, conversationId)
                MemoryConfig.syncMemorySettings(context, conversationId)
                coroutineScope.launch {
                    // If embeddings can be produced with the new config, a rebuild is offered.
                    // Otherwise only an explanatory dialog is shown.
                    if (MemoryEmbedding.isAvailable(context, conversationId)) {
                        showConfirmDialog = true
                    } else {
                        showInfoDialog = true
                    }
                }
                showEmbeddingConfigDialog = false
            },
            onManageConfigs = {
                showEmbeddingConfigDialog = false
                showSnackbarDialog = true
            },
        )
    }

    // Turns on vector search and rebuilds the index, but only once embeddings are available.
    if (showSnackbarDialog) {
        AlertDialog(
            onDismissRequest = { showSnackbarDialog = false },
            confirmButton = {
                MemoryDialogConfirmButton(coroutineScope) {
                    // With no usable embedding config, a snackbar is shown and the handler returns
                    // early. The dialog stays open and vector search stays off.
                    if (!MemoryEmbedding.isAvailable(context, conversationId)) {
                        coroutineScope.launch {
                            snackbarHostState.showSnackbar(context.getString(R.string.memory_ai_config_required))
                        }
                        return@MemoryDialogConfirmButton
                    }
                    // The flag is stored and synced before the rebuild starts.
                    MemoryConfig.setVectorSearchEnabled(context, conversationId, true)
                    MemoryConfig.syncMemorySettings(context, conversationId)
                    coroutineScope.launch {
                        // The dialog is closed first, so the rebuild progress dialog is not
                        // stacked on it.
                        showSnackbarDialog = false
                        rebuildProgress = FridayMemory.rebuildVectorIndex(context, conversationId)
                    }
                }
            },
            dismissButton = { MemoryDismissButton { showSnackbarDialog = false } },
            title = { Text(stringResource(R.string.snackbar_dialog_title)) },
            text = { Text(stringResource(R.string.snackbar_dialog_msg)) },
        )
    }

    // Offered after a new embedding config is selected and found available.
    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                MemoryRebuildConfirmButton(coroutineScope) {
                    // The dialog is closed before the rebuild is awaited, so only the progress
                    // dialog remains on screen.
                    showConfirmDialog = false
                    rebuildProgress = FridayMemory.rebuildVectorIndex(context, conversationId)
                }
            },
            dismissButton = { MemoryDismissButton { showConfirmDialog = false } },
            title = { Text(stringResource(R.string.dialog_rebuild_title)) },
            text = { Text(stringResource(R.string.dialog_rebuild_msg)) },
        )
    }

    // Has a single confirm button and no dismiss button.
    if (showInfoDialog) {
        AlertDialog(
            onDismissRequest = { showInfoDialog = false },
            confirmButton = { MemoryInfoConfirmButton { showInfoDialog = false } },
            dismissButton = null,
            title = { Text(stringResource(R.string.memory_info_title)) },
            text = { Text(stringResource(R.string.memory_info_text)) },
        )
    }

    // onDismissRequest is empty, so back presses and outside taps cannot close this dialog while
    // progress is set.
    rebuildProgress?.let { progress ->
        AlertDialog(
            onDismissRequest = { },
            confirmButton = { MemoryWaitButton() },
            dismissButton = { },
            title = { Text(stringResource(R.string.dialog_rebuild_progress)) },
            text = { MemoryLoadingContent(progress) },
        )
    }
}
