package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the memory settings screen: the conversation and personalization sections
// followed by the button that restores all memory settings to their defaults.
@Composable
internal fun AnimatedVisibilityScope.memorySettingsBody(
    context: Context,
    configId: String,
    scope: CoroutineScope,
    onTrimmingClick: () -> Unit,
    onFlushIntervalClick: () -> Unit,
    onDeepDreamClick: () -> Unit,
    trimmingTurnsState: MutableState<Int>,
    trimmingTokensState: MutableState<Int>,
    flushIntervalState: MutableState<Long>,
    deepDreamState: MutableState<Boolean>,
    onPromptCustomizationClick: () -> Unit,
    onDiaryClick: () -> Unit,
    onSearchMethodClick: () -> Unit,
    customPromptsState: MutableState<Boolean>,
    diaryEnabledState: MutableState<Boolean>,
    diaryThresholdState: MutableState<Int>,
    ftsEnabledState: MutableState<Boolean>,
    vectorSearchState: MutableState<Boolean>,
    conversationIndexState: MutableState<Boolean>,
    memoryEnabledState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,

) {
    Column {
        // === Conversation Section ===
        SettingsSection(title = stringResource(R.string.memory_section_conversation)) {
            // The section receives the states rather than the stored values, so its subtitles
            // recompose when a reset or dialog changes them.
            conversationSectionContent(
                onTrimmingClick, context, onFlushIntervalClick, onDeepDreamClick,
                trimmingTurnsState, trimmingTokensState, flushIntervalState, deepDreamState
            )
        }

        // === Personalization Section ===
        SettingsSection(title = stringResource(R.string.memory_section_personalization)) {
            personalizationSectionContent(
                onPromptCustomizationClick, onDiaryClick, onSearchMethodClick,
                customPromptsState, diaryEnabledState, diaryThresholdState,
                ftsEnabledState, vectorSearchState, conversationIndexState
            )
        }

        // Reset to defaults
        Button(
            onClick = remember(context, configId, scope) {
                {
                    // The lambda is remembered per context, configId and scope, so a new configId
                    // gets a lambda that resets that config. The states are read only when
                    // clicked, so their values are never captured early.
                    resetMemoryDefaults(
                        context, configId, scope,
                        memoryEnabledState, trimmingTurnsState, trimmingTokensState, flushIntervalState,
                        deepDreamState, customPromptsState, diaryEnabledState, diaryThresholdState,
                        ftsEnabledState, vectorSearchState, conversationIndexState, snackbarHostState
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer
            )
        ) {
            Text(stringResource(R.string.memory_reset_to_defaults))
        }
    }
}

/**
 * Read-only summary rows for the conversation settings. Editing is left to the click callbacks.
 */
@Composable
internal fun ColumnScope.conversationSectionContent(
    onTrimmingClick: () -> Unit,
    context: Context,
    onFlushIntervalClick: () -> Unit,
    onDeepDreamClick: () -> Unit,
    trimmingTurnsState: MutableState<Int>,
    trimmingTokensState: MutableState<Int>,
    flushIntervalState: MutableState<Long>,
    deepDreamState: MutableState<Boolean>,

) {
    SettingsItem(
        icon = Icons.Default.ContentCut,
        title = stringResource(R.string.memory_context_trimming),
        subtitle = stringResource(R.string.memory_summary_context, getTrimmingTurns(trimmingTurnsState), getTrimmingTokens(trimmingTokensState)),
        onClick = onTrimmingClick
    )

    SettingsItem(
        icon = Icons.Default.Schedule,
        title = stringResource(R.string.memory_daily_flush),
        subtitle = stringResource(R.string.memory_summary_flush_interval, formatInterval(context, getFlushIntervalSeconds(flushIntervalState))),
        onClick = onFlushIntervalClick
    )

    SettingsItem(
        icon = Icons.Default.NightsStay,
        title = stringResource(R.string.memory_deep_dream),
        subtitle = stringResource(if (isDeepDreamEnabled(deepDreamState)) R.string.settings_on else R.string.settings_off),
        onClick = onDeepDreamClick
    )
}

/**
 * Read-only summary rows for the personalization settings. The prompt and diary rows share the
 * Edit icon.
 */
@Composable
internal fun ColumnScope.personalizationSectionContent(
    onPromptCustomizationClick: () -> Unit,
    onDiaryClick: () -> Unit,
    onSearchMethodClick: () -> Unit,
    customPromptsState: MutableState<Boolean>,
    diaryEnabledState: MutableState<Boolean>,
    diaryThresholdState: MutableState<Int>,
    ftsEnabledState: MutableState<Boolean>,
    vectorSearchState: MutableState<Boolean>,
    conversationIndexState: MutableState<Boolean>,

) {
    SettingsItem(
        icon = Icons.Default.Edit,
        title = stringResource(R.string.memory_prompt_customization),
        subtitle = stringResource(if (isCustomPromptsEnabled(customPromptsState)) R.string.memory_custom_prompts_on else R.string.memory_custom_prompts_off),
        onClick = onPromptCustomizationClick
    )

    SettingsItem(
        icon = Icons.Default.Edit,
        title = stringResource(R.string.memory_ai_diary),
        subtitle = if (isDiaryEnabled(diaryEnabledState)) stringResource(R.string.memory_diary_summary_on, getDiaryTriggerThresholdMin(diaryThresholdState)) else stringResource(R.string.settings_off),
        onClick = onDiaryClick
    )

    SettingsItem(
        icon = Icons.Default.Search,
        title = stringResource(R.string.memory_search_method),
        subtitle = buildString {
            // The FTS label always comes first; each suffix is added only when its option is on.
            // With all three on, the text is the FTS label, then the vector suffix, then the index
            // suffix.
            append(stringResource(if (isFtsEnabled(ftsEnabledState)) R.string.memory_fts_short else R.string.memory_fts_off_short))
            if (isVectorSearchEnabled(vectorSearchState)) append(stringResource(R.string.memory_vector_suffix))
            if (isConversationIndexEnabled(conversationIndexState)) append(stringResource(R.string.memory_conv_index_suffix))
        },
        onClick = onSearchMethodClick
    )

}

/**
 * Clears the stored memory settings for configId and reloads every state from the store. Shown
 * values then always come from storage rather than from hard-coded defaults. It runs on the
 * caller's thread and is not composable.
 */
internal fun resetMemoryDefaults(
    context: Context,
    configId: String,
    scope: CoroutineScope,
    memoryEnabledState: MutableState<Boolean>,
    trimmingTurnsState: MutableState<Int>,
    trimmingTokensState: MutableState<Int>,
    flushIntervalState: MutableState<Long>,
    deepDreamState: MutableState<Boolean>,
    customPromptsState: MutableState<Boolean>,
    diaryEnabledState: MutableState<Boolean>,
    diaryThresholdState: MutableState<Int>,
    ftsEnabledState: MutableState<Boolean>,
    vectorSearchState: MutableState<Boolean>,
    conversationIndexState: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,

) {
    // The stored config must be reset before the reads below; otherwise each state would be
    // refilled with the old stored value.
    MemoryConfig.resetToDefaults(context, configId)
    // Memory-enabled is not shown in either section, but it is still refreshed so the screen's
    // state matches the reset store.
    setMemoryEnabled(memoryEnabledState, MemoryConfig.isMemoryEnabled(context, configId))
    setTrimmingTurns(trimmingTurnsState, MemoryConfig.getMaxContextTurns(context, configId))
    setTrimmingTokens(trimmingTokensState, MemoryConfig.getMaxContextTokens(context, configId))
    setFlushIntervalSeconds(flushIntervalState, MemoryConfig.getFlushCheckIntervalSeconds(context, configId))
    setDeepDreamEnabled(deepDreamState, MemoryConfig.isDeepDreamEnabled(context, configId))
    setCustomPromptsEnabled(customPromptsState, MemoryConfig.isUseCustomPrompts(context, configId))
    setDiaryEnabled(diaryEnabledState, MemoryConfig.isDiaryEnabled(context, configId))
    setDiaryTriggerThresholdMin(diaryThresholdState, MemoryConfig.getDiaryTriggerThresholdMin(context, configId))
    setFtsEnabled(ftsEnabledState, MemoryConfig.isFtsEnabled(context, configId))
    setVectorSearchEnabled(vectorSearchState, MemoryConfig.isVectorSearchEnabled(context, configId))
    setConversationIndexEnabled(conversationIndexState, MemoryConfig.isConversationIndexEnabled(context, configId))
    // showSnackbar suspends until the message is dismissed, so it runs in the screen scope. The
    // reset and state updates above have already finished synchronously.
    scope.launch { snackbarHostState.showSnackbar(context.getString(R.string.settings_restored_defaults)) }
}
