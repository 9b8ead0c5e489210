package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.ui.theme.LocalSolmeColors

// ═══════════════════════════════════════════════════════════════════════════════
// Sub-Screen Container
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
private fun MemorySubScreen(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The Scaffold padding is applied before verticalScroll, so the scroll viewport starts below
    // the top bar instead of scrolling under it.
    Scaffold(
        containerColor = LocalSolmeColors.current.pageBg,
        topBar = { SettingsSubTopBar(title, onBack) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

// ═══════════════════════════════════════════════════════════════════════════════
// Context Trimming Sub-Screen
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun MemoryContextSectionScreen(
    conversationId: String,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    // Loaded from MemoryConfig once on first composition. remember has no key, so these values
    // stay put across recompositions and are written back only when a dialog is confirmed.
    var maxTurns by remember { mutableStateOf(MemoryConfig.getMaxContextTurns(context, conversationId)) }
    var maxTokens by remember { mutableStateOf(MemoryConfig.getMaxContextTokens(context, conversationId)) }
    var showMaxTurnsDialog by remember { mutableStateOf(false) }
    var showMaxTokensDialog by remember { mutableStateOf(false) }

    MemorySubScreen(
        title = stringResource(R.string.memory_context_trimming),
        onBack = onBack
    ) {
        SettingsSection(title = stringResource(R.string.memory_context_trimming_session)) {
            // Dialog flags live in this screen so the dialogs are composed outside the scrolling
            // column.
            memoryContextSessionSettings(
                maxTurns = maxTurns,
                onMaxTurnsChange = { maxTurns = it },
                maxTokens = maxTokens,
                onMaxTokensChange = { maxTokens = it },
                showMaxTurnsDialog = showMaxTurnsDialog,
                onShowMaxTurnsDialog = { showMaxTurnsDialog = it },
                showMaxTokensDialog = showMaxTokensDialog,
                onShowMaxTokensDialog = { showMaxTokensDialog = it }
            )
        }
    }

    // ── Number Input Dialogs ──
    if (showMaxTurnsDialog) {
        // Dismissing only clears the flag. Nothing is saved, and maxTurns keeps its last confirmed
        // value.
        NumberInputDialog(
            title = stringResource(R.string.memory_max_context_turns),
            value = maxTurns,
            hint = stringResource(R.string.memory_hint_turns),
            onDismiss = { showMaxTurnsDialog = false },
            onConfirm = remember(context, conversationId) { { v -> maxTurns = v; MemoryConfig.setMaxContextTurns(context, conversationId, v); showMaxTurnsDialog = false } }
        )
    }

    if (showMaxTokensDialog) {
        NumberInputDialog(
            title = stringResource(R.string.memory_max_context_tokens),
            value = maxTokens,
            hint = stringResource(R.string.memory_hint_tokens),
            onDismiss = { showMaxTokensDialog = false },
            onConfirm = remember(context, conversationId) { { v -> maxTokens = v; MemoryConfig.setMaxContextTokens(context, conversationId, v); showMaxTokensDialog = false } }
        )
    }
}
