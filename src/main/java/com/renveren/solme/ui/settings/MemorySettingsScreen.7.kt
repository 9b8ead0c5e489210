package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig

/**
 * The screen state is flipped first so the toggle redraws at once; the setting is then saved under
 * this conversationId only.
 */
private fun onUseCustomPromptsChanged(
    context: Context, conversationId: String, state: MutableState<Boolean>, enabled: Boolean
) {
    setCustomPromptsToggle(state, enabled)
    MemoryConfig.setUseCustomPrompts(context, conversationId, enabled)
}

@Composable
private fun AnimatedVisibilityScope.promptsSectionContent(
    editingKey: MutableState<String>, editorOpen: MutableState<Boolean>
) {
    Column {
        // Each item sets the editing key before opening the editor, so the editor already sees
        // which prompt ("summarize_system", "dream_system" or "memory_section") to load when it
        // first shows.
        SettingsItem(
            icon = Icons.Default.Description,
            title = stringResource(R.string.memory_prompt_summarize_system),
            subtitle = "SUMMARIZE_SYSTEM_PROMPT",
            onClick = {
                setEditingPromptKey(editingKey, "summarize_system")
                setPromptEditorOpen(editorOpen, true)
            },
        )
        SettingsItem(
            icon = Icons.Default.Description,
            title = stringResource(R.string.memory_prompt_dream_system),
            subtitle = "DREAM_SYSTEM_PROMPT",
            onClick = {
                setEditingPromptKey(editingKey, "dream_system")
                setPromptEditorOpen(editorOpen, true)
            },
        )
        SettingsItem(
            icon = Icons.Default.Description,
            title = stringResource(R.string.memory_prompt_memory_section),
            subtitle = stringResource(R.string.memory_prompt_memory_section_subtitle),
            onClick = {
                setEditingPromptKey(editingKey, "memory_section")
                setPromptEditorOpen(editorOpen, true)
            },
        )
    }
}

/**
 * Only closes the editor; the last editing key is left in place.
 */
private fun onPromptEditorDismiss(editorOpen: MutableState<Boolean>) {
    setPromptEditorOpen(editorOpen, false)
}

// ===== 日记 =====

@Composable
fun MemoryDiarySectionScreen(conversationId: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Read from MemoryConfig once when this screen enters composition; remember has no keys, so
    // later changes saved elsewhere are not re-read here.
    val diaryEnabled = remember { mutableStateOf(MemoryConfig.isDiaryEnabled(context, conversationId)) }
    val thresholdMinutes = remember { mutableStateOf(MemoryConfig.getDiaryTriggerThresholdMin(context, conversationId)) }
    val showIntervalDialog = remember { mutableStateOf(false) }
    val showPromptDialog = remember { mutableStateOf(false) }
    val promptText = remember { mutableStateOf("") }

    MemorySubScreen(
        title = stringResource(R.string.diary_title),
        onBack = onBack,
    ) {
        diarySectionContent(
            context = context,
            conversationId = conversationId,
            diaryEnabled = diaryEnabled,
            thresholdMinutes = thresholdMinutes,
            showIntervalDialog = showIntervalDialog,
            promptText = promptText,
            showPromptDialog = showPromptDialog,
        )
    }

    // Dialogs sit outside MemorySubScreen so they draw over it rather than inside its content.
    if (readIntervalDialogVisible(showIntervalDialog)) {
        NumberInputDialog(
            title = stringResource(R.string.memory_diary_interval_dialog_title),
            value = readMinutes(thresholdMinutes),
            hint = stringResource(R.string.memory_diary_interval_dialog_hint),
            onDismiss = { onIntervalDialogDismiss(showIntervalDialog) },
            onConfirm = remember(context, conversationId) {
                { minutes -> onIntervalConfirm(context, conversationId, thresholdMinutes, showIntervalDialog, minutes) }
            },
        )
    }

    if (readPromptDialogVisible(showPromptDialog)) {
        // The text is read at composition; the dialog gets that value, and a later change to
        // promptText recomposes this block.
        val text = readPromptText(promptText)
        PromptEditorDialog(
            conversationId = conversationId,
            text = text,
            onDismiss = { onPromptEditDismiss(showPromptDialog) },
        )
    }
}

/**
 * Reading .value during composition subscribes the caller, so writes through these helpers trigger
 * recomposition.
 */
private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeFlag(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

private fun readMinutes(state: MutableState<Int>): Int {
    return state.value
}

private fun writeMinutes(state: MutableState<Int>, minutes: Int) {
    state.value = minutes
}

private fun readIntervalDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeIntervalDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun readPromptDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePromptDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun readPromptText(state: MutableState<String>): String {
    return state.value
}
