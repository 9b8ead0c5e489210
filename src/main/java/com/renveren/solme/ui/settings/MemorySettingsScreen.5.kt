package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig

/**
 * Settings screen for when one conversation's memory is flushed. Each value is saved per
 * conversationId through MemoryConfig.
 */
@Composable
fun MemoryFlushSectionScreen(
    conversationId: String,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current

    // Seeded once from MemoryConfig when this first enters composition. Later changes reach
    // storage only through the confirm handlers.
    val flushIntervalSeconds = remember { mutableStateOf(MemoryConfig.getFlushCheckIntervalSeconds(context, conversationId)) }
    val dailyFlushBatchMinutes = remember { mutableStateOf(MemoryConfig.getDailyFlushBatchMinutes(context, conversationId)) }
    val flushOnTrim = remember { mutableStateOf(MemoryConfig.isFlushOnTrim(context, conversationId)) }
    val flushOnSwitchConversation = remember { mutableStateOf(MemoryConfig.isFlushOnSwitchConversation(context, conversationId)) }
    val flushOnAppBackground = remember { mutableStateOf(MemoryConfig.isFlushOnAppBackground(context, conversationId)) }
    val flushOnAppExit = remember { mutableStateOf(MemoryConfig.isFlushOnAppExit(context, conversationId)) }

    val showIntervalDialog = remember { mutableStateOf(false) }
    val showDailyBatchDialog = remember { mutableStateOf(false) }

    MemorySubScreen(title = stringResource(R.string.memory_flush_system), onBack = onBack) {
        // 刷新机制
        memoryFlushSectionContent(
            context = context,
            conversationId = conversationId,
            flushIntervalSeconds = flushIntervalSeconds,
            showIntervalDialog = showIntervalDialog,
            dailyFlushBatchMinutes = dailyFlushBatchMinutes,
            showDailyBatchDialog = showDailyBatchDialog,
            flushOnTrim = flushOnTrim,
            flushOnSwitchConversation = flushOnSwitchConversation,
            flushOnAppBackground = flushOnAppBackground,
            flushOnAppExit = flushOnAppExit,
            settingsSection = this
        )
    }

    // Interval dialog
    if (readIntervalDialogVisible(showIntervalDialog)) {
        // The dialog edits an Int, so the stored Long seconds are narrowed with toInt(). A value
        // outside the Int range does not come through unchanged.
        NumberInputDialog(
            label = stringResource(R.string.memory_flush_interval_seconds),
            value = readFlushIntervalSeconds(flushIntervalSeconds).toInt(),
            hint = stringResource(R.string.memory_flush_interval_hint),
            onDismiss = { hideIntervalDialog(showIntervalDialog) },
            onConfirm = { value ->
                onFlushIntervalConfirmed(context, conversationId, flushIntervalSeconds, showIntervalDialog, value)
            }
        )
    }

    // Daily batch dialog
    if (readDailyDialogVisible(showDailyBatchDialog)) {
        NumberInputDialog(
            label = stringResource(R.string.memory_daily_flush_batch),
            value = readDailyFlushBatch(dailyFlushBatchMinutes),
            hint = stringResource(R.string.memory_daily_flush_batch_hint),
            onDismiss = { hideDailyBatchDialog(showDailyBatchDialog) },
            onConfirm = { value ->
                onDailyBatchConfirmed(context, conversationId, dailyFlushBatchMinutes, showDailyBatchDialog, value)
            }
        )
    }
}

/**
 * Every read and write of these states goes through small accessors rather than touching .value at
 * each call site.
 */
private fun readFlushIntervalSeconds(state: MutableState<Long>): Long = state.value

private fun writeFlushIntervalSeconds(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readDailyFlushBatch(state: MutableState<Int>): Int = state.value

private fun writeDailyFlushBatch(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFlushOnTrim(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlushOnTrim(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlushOnSwitchConversation(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlushOnSwitchConversation(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlushOnAppBackground(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlushOnAppBackground(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlushOnAppExit(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlushOnAppExit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntervalDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeIntervalDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDailyDialogVisible(state: MutableState<Boolean>): Boolean = state.value

private fun writeDailyDialogVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// ─── Context Dialogs ────────────────────────────────────────────────
@Composable
internal fun contextSectionContent(
    maxTurns: MutableState<Int>,
    showTurnsDialog: MutableState<Boolean>,
    maxTokens: MutableState<Int>,
    showTokensDialog: MutableState<Boolean>,
    settingsSection: ColumnScope
) {
    // Both summaries treat any value of 0 or below as unlimited, not just 0. For example, -1 and 0
    // both show the unlimited text, while 20 is formatted into the summary string.
    SettingsItem(
        icon = Icons.Default.ContentCut,
        title = stringResource(R.string.memory_max_context_turns),
        summary = if (readMaxTurns(maxTurns) <= 0) {
            stringResource(R.string.memory_turns_unlimited)
        } else {
            stringResource(R.string.memory_turns_summary, readMaxTurns(maxTurns))
        },
        onClick = { setTurnsDialogVisible(showTurnsDialog, true) }
    )
    SettingsItem(
        icon = Icons.Default.TextFields,
        title = stringResource(R.string.memory_max_context_tokens),
        summary = if (readMaxTokens(maxTokens) <= 0) {
            stringResource(R.string.memory_tokens_unlimited)
        } else {
            stringResource(R.string.memory_tokens_summary, readMaxTokens(maxTokens))
        },
        onClick = { setTokensDialogVisible(showTokensDialog, true) }
    )
}

/**
 * Dismissing only hides the dialog. Nothing is written, so the shown value and the stored value
 * stay as they were.
 */
internal fun onTurnsDialogDismiss(state: MutableState<Boolean>) {
    setTurnsDialogVisible(state, false)
}

/**
 * Called with the dialog's confirmed value, which is saved as given. A value of 0 or below is
 * shown as unlimited by the summary.
 */
internal fun onMaxTurnsConfirmed(
    context: Context,
    conversationId: String,
    maxTurns: MutableState<Int>,
    showTurnsDialog: MutableState<Boolean>,
    value: Int
) {
    // The state is updated before saving so the summary shows the new value right away. The dialog
    // closes last, after both writes.
    writeMaxTurns(maxTurns, value)
    MemoryConfig.setMaxContextTurns(context, conversationId, value)
    setTurnsDialogVisible(showTurnsDialog, false)
}

internal fun onTokensDialogDismiss(state: MutableState<Boolean>) {
    setTokensDialogVisible(state, false)
}

/**
 * Same order as the turns handler: update the state, save to MemoryConfig for this conversation,
 * then close the dialog.
 */
internal fun onMaxTokensConfirmed(
    context: Context,
    conversationId: String,
    maxTokens: MutableState<Int>,
    showTokensDialog: MutableState<Boolean>,
    value: Int
) {
    writeMaxTokens(maxTokens, value)
    MemoryConfig.setMaxContextTokens(context, conversationId, value)
    setTokensDialogVisible(showTokensDialog, false)
}
