/*
 * Builds the per-conversation memory settings UI. It has a hub screen with a master switch and
 * summary rows, six section screens (context trimming, flushing, deep dream, prompts, diary and
 * search), and the navigation graph that links them by conversation id. Each screen reads its
 * values from MemoryConfig into remembered Compose state when it first composes. Edits write both
 * that state and the matching MemoryConfig setter, so the store changes as soon as a switch flips
 * or a dialog confirms. The hub re-reads its values on every resume, which picks up changes made
 * on a section screen. Number dialogs, prompt editors and the embedding picker keep draft state
 * and pass values back only on confirm. The search screen can rebuild vector indexes in the
 * background behind a progress dialog that cannot be closed.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.TextFormat
import androidx.compose.material.icons.filled.TextSnippet
import androidx.compose.material.icons.filled.Timelapse
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.ConversationStore
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.local.memory.MemoryPrompts
import com.renveren.solme.data.local.memory.search.ConversationIndexer
import com.renveren.solme.data.local.memory.search.VectorSearchManager
import com.renveren.solme.data.model.EmbeddingConfig
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.components.SolmeSlider
import com.renveren.solme.ui.components.SolmeTextField
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SolMe: 記憶設定畫面。
 *
 * Reads the stored memory configuration into state, keeps it in sync with the lifecycle,
 * and lays out the scaffold with its top bar, snackbar host and content.
 */
@Composable
fun MemorySettingsScreen(
    conversationId: String,
    onBack: () -> Unit = {},
    onNavigateToScrollback: () -> Unit = {},
    onNavigateToPromptEditor: () -> Unit = {},
    onNavigateToDailyLogs: () -> Unit = {},
    onOpenFtsSearch: () -> Unit = {},
    onOpenVectorSearch: () -> Unit = {},
    onOpenConversationIndexSettings: () -> Unit = {},
) {
    // The context serves every MemoryConfig read and write and the string lookups for snackbars.
    // The lifecycle owner is only used to observe resumes.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val colors = LocalSolmeColors.current
    // The scope is tied to this composition, so snackbar coroutines started by the master switch
    // or the reset button are cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // One host state is shared by the scaffold's SnackbarHost and by every coroutine that posts a
    // message, so those messages appear in this screen's scaffold.
    val snackbarHostState = remember { SnackbarHostState() }

    // Each value is read once, when the screen first composes. remember has no key here, so a new
    // conversationId does not re-run these reads; the lifecycle effect below is keyed on
    // conversationId and re-reads them instead. The holders are passed down, so the rows and the
    // reset button all write these same objects.
    val memoryEnabled = remember {
        mutableStateOf(MemoryConfig.isMemoryEnabled(context, conversationId))
    }
    val maxContextTurns = remember {
        mutableStateOf(MemoryConfig.getMaxContextTurns(context, conversationId))
    }
    val maxContextTokens = remember {
        mutableStateOf(MemoryConfig.getMaxContextTokens(context, conversationId))
    }
    val flushCheckIntervalSeconds = remember {
        mutableStateOf(MemoryConfig.getFlushCheckIntervalSeconds(context, conversationId))
    }
    val deepDreamEnabled = remember {
        mutableStateOf(MemoryConfig.isDeepDreamEnabled(context, conversationId))
    }
    val useCustomPrompts = remember {
        mutableStateOf(MemoryConfig.isUseCustomPrompts(context, conversationId))
    }
    val diaryEnabled = remember {
        mutableStateOf(MemoryConfig.isDiaryEnabled(context, conversationId))
    }
    val diaryTriggerThresholdMin = remember {
        mutableStateOf(MemoryConfig.getDiaryTriggerThresholdMin(context, conversationId))
    }
    val ftsEnabled = remember {
        mutableStateOf(MemoryConfig.isFtsEnabled(context, conversationId))
    }
    val vectorSearchEnabled = remember {
        mutableStateOf(MemoryConfig.isVectorSearchEnabled(context, conversationId))
    }
    val conversationIndexEnabled = remember {
        mutableStateOf(MemoryConfig.isConversationIndexEnabled(context, conversationId))
    }

    // A change of lifecycleOwner or conversationId disposes the old observer and registers a new
    // one bound to the new values. An observer added while the lifecycle is already resumed
    // receives onResume at once, so the values are also re-read right after registration.
    DisposableEffect(lifecycleOwner, conversationId) {
        // Reload the stored settings whenever the screen resumes.
        val observer = object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) {
                // Section screens write MemoryConfig directly, not these holders. Coming back from
                // one resumes this screen, and these reads bring the hub's summaries up to date.
                // Only state is written here; nothing goes back to the store.
                memoryEnabled.value = MemoryConfig.isMemoryEnabled(context, conversationId)
                maxContextTurns.value = MemoryConfig.getMaxContextTurns(context, conversationId)
                maxContextTokens.value = MemoryConfig.getMaxContextTokens(context, conversationId)
                flushCheckIntervalSeconds.value = MemoryConfig.getFlushCheckIntervalSeconds(context, conversationId)
                deepDreamEnabled.value = MemoryConfig.isDeepDreamEnabled(context, conversationId)
                useCustomPrompts.value = MemoryConfig.isUseCustomPrompts(context, conversationId)
                diaryEnabled.value = MemoryConfig.isDiaryEnabled(context, conversationId)
                diaryTriggerThresholdMin.value = MemoryConfig.getDiaryTriggerThresholdMin(context, conversationId)
                ftsEnabled.value = MemoryConfig.isFtsEnabled(context, conversationId)
                vectorSearchEnabled.value = MemoryConfig.isVectorSearchEnabled(context, conversationId)
                conversationIndexEnabled.value = MemoryConfig.isConversationIndexEnabled(context, conversationId)
            }
        }
        // The observer is registered inside the effect, and onDispose below removes it. A screen
        // that has left composition then no longer writes into states nobody shows.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // memorySettingsContent takes about twenty arguments by position, with callbacks and states
    // interleaved. Several share a type, such as MutableState<Boolean> or () -> Unit, so a moved
    // parameter would still compile but would swap values silently. Any change to its signature
    // needs the same change in the call below.
    Scaffold(
        topBar = {
            memorySettingsTopBar(onAction = onBack)
        },
        snackbarHost = { memorySearchSnackbar(snackbarHostState) },
        containerColor = colors.pageBg,
    ) { paddingValues ->
        memorySettingsContent(context, conversationId, coroutineScope, memoryEnabled, snackbarHostState, onNavigateToScrollback, onNavigateToPromptEditor, onNavigateToDailyLogs, maxContextTurns, maxContextTokens, flushCheckIntervalSeconds, deepDreamEnabled, onOpenFtsSearch, onOpenVectorSearch, onOpenConversationIndexSettings, useCustomPrompts, diaryEnabled, diaryTriggerThresholdMin, ftsEnabled, vectorSearchEnabled, conversationIndexEnabled, paddingValues)
    }
}

/** Top bar of the memory settings hub: its title and the back button. */
@Composable
private fun memorySettingsTopBar(onAction: () -> Unit) {
    // Uses the same SettingsSubTopBar as the section screens. onAction is the back callback handed
    // down from MemorySettingsScreen.
    SettingsSubTopBar(stringResource(R.string.memory_settings_title), onAction)
}

/**
 * Content of the memory settings hub: a padded scrolling column with the master switch, and below
 * it the sections, shown only while memory is on. The hub's navigation callbacks reach the rows in
 * the order they are passed on.
 */
@Composable
private fun memorySettingsContent(
    context: Context,
    conversationId: String,
    coroutineScope: CoroutineScope,
    memoryEnabled: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    onNavigateToScrollback: () -> Unit,
    onNavigateToPromptEditor: () -> Unit,
    onNavigateToDailyLogs: () -> Unit,
    maxContextTurns: MutableState<Int>,
    maxContextTokens: MutableState<Int>,
    flushCheckIntervalSeconds: MutableState<Long>,
    deepDreamEnabled: MutableState<Boolean>,
    onOpenFtsSearch: () -> Unit,
    onOpenVectorSearch: () -> Unit,
    onOpenConversationIndexSettings: () -> Unit,
    useCustomPrompts: MutableState<Boolean>,
    diaryEnabled: MutableState<Boolean>,
    diaryTriggerThresholdMin: MutableState<Int>,
    ftsEnabled: MutableState<Boolean>,
    vectorSearchEnabled: MutableState<Boolean>,
    conversationIndexEnabled: MutableState<Boolean>,
    paddingValues: PaddingValues,
) {
    // Padding is applied before verticalScroll, so the scaffold insets stay fixed while the rows
    // scroll inside them. The 8 dp spacing separates the master section from the animated body
    // below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The switch writes the state first, so the body starts its enter or exit animation at
        // once. It then persists the flag and posts the confirmation in a coroutine launched in
        // the screen's scope.
        SettingsSection(title = stringResource(R.string.memory_master_switch)) {
            // Turning memory off writes only the master flag; the other settings keep their stored
            // values and only their rows are hidden.
            SettingsToggleItem(
                icon = Icons.Default.Psychology,
                title = stringResource(R.string.memory_enable),
                subtitle = stringResource(if (memoryEnabled.value) R.string.memory_enable_on else R.string.memory_enable_off),
                checked = memoryEnabled.value,
                onCheckedChange = { enabled ->
                    memoryEnabled.value = enabled
                    MemoryConfig.setMemoryEnabled(context, conversationId, enabled)
                    coroutineScope.launch { showSystemToggleSnackbar(snackbarHostState, enabled, context) }
                }
            )
        }

        // Visibility follows memoryEnabled.value alone, so the master switch hides or reveals
        // every other row. While hidden, the body leaves composition. Its states live in
        // MemorySettingsScreen, so they keep their values while hidden and show them again on
        // re-entry.
        AnimatedVisibility(
            visible = memoryEnabled.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            // memorySettingsBody is an extension on AnimatedVisibilityScope, so it can only be
            // called inside this lambda. Its arguments are positional. The first three callbacks
            // become the trimming, flush and deep dream rows, and the next three become the prompt
            // customization, diary and search method rows. Reordering them rewires which row opens
            // which destination.
            memorySettingsBody(
                context, conversationId, coroutineScope,
                onNavigateToScrollback, onNavigateToPromptEditor, onNavigateToDailyLogs,
                maxContextTurns, maxContextTokens, flushCheckIntervalSeconds, deepDreamEnabled,
                onOpenFtsSearch, onOpenVectorSearch, onOpenConversationIndexSettings,
                useCustomPrompts, diaryEnabled, diaryTriggerThresholdMin,
                ftsEnabled, vectorSearchEnabled, conversationIndexEnabled,
                memoryEnabled, snackbarHostState
            )
        }
    }
}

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
    // The Column gives the two sections and the reset button a vertical order inside the animated
    // container.
    Column {
        // === Conversation Section ===
        SettingsSection(title = stringResource(R.string.memory_section_conversation)) {
            // Arguments are positional, with context placed between the trimming and flush
            // callbacks. Keep this call in step with conversationSectionContent's parameter order,
            // because the three callbacks share one type.
            conversationSectionContent(
                onTrimmingClick, context, onFlushIntervalClick, onDeepDreamClick,
                trimmingTurnsState, trimmingTokensState, flushIntervalState, deepDreamState
            )
        }

        // === Personalization Section ===
        SettingsSection(title = stringResource(R.string.memory_section_personalization)) {
            // These subtitles read the shared holders. After a section screen changes a value, the
            // resume re-read updates these rows without any extra wiring.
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
                    // The click lambda is remembered with context, configId and scope as keys. The
                    // state holders it also captures come from remember in MemorySettingsScreen
                    // and stay the same objects, so they need no key. A tap resets immediately,
                    // with no confirmation step in between.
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
 * Three summary rows of the hub's conversation section. The turn and token limits fill
 * memory_summary_context, the flush interval goes through formatInterval, and deep dream picks the
 * on or off string. Taps only call the given callbacks, and nothing is written here.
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
    // Both limits go into the format string unchanged, including 0 or negative values.
    SettingsItem(
        icon = Icons.Default.ContentCut,
        title = stringResource(R.string.memory_context_trimming),
        subtitle = stringResource(R.string.memory_summary_context, getTrimmingTurns(trimmingTurnsState), getTrimmingTokens(trimmingTokensState)),
        onClick = onTrimmingClick
    )

    // formatInterval picks the unit by size. For example, 45 gives the seconds string with 45, 90
    // gives the minutes string with 1, and 7200 gives the hours string with 2.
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
 * Three summary rows of the hub's personalization section. Prompt customization shows the custom
 * on or off string. The diary row shows its trigger minutes only while the diary is on. The search
 * row joins a keyword-search label with optional suffixes.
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

    // With the diary on and a threshold of 30, the subtitle is memory_diary_summary_on filled with
    // 30. With the diary off, the threshold is not shown at all, only the shared off string.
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
            // The subtitle is built in a fixed order: the keyword part, then the vector suffix,
            // then the conversation index suffix. With keyword search off, vector search on and
            // indexing off, it reads the off label followed by the vector suffix only.
            append(stringResource(if (isFtsEnabled(ftsEnabledState)) R.string.memory_fts_short else R.string.memory_fts_off_short))
            if (isVectorSearchEnabled(vectorSearchState)) append(stringResource(R.string.memory_vector_suffix))
            if (isConversationIndexEnabled(conversationIndexState)) append(stringResource(R.string.memory_conv_index_suffix))
        },
        onClick = onSearchMethodClick
    )

}

/**
 * Restores the stored memory settings of configId to their defaults and copies them into the hub's
 * states. The store is reset first, and each value is then read back through MemoryConfig. The
 * screen therefore shows what the store holds instead of defaults repeated here; reading before
 * the reset would show the old values. This is a plain function called from a click handler, so
 * the snackbar needs its own launch in scope.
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
    // Only the eleven values the hub shows are read back afterwards. Settings kept by section
    // screens alone, such as flush triggers or search weights, are not mirrored here; those
    // screens read their own values from the store when they compose.
    MemoryConfig.resetToDefaults(context, configId)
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
    // The snackbar is launched after every state write, so the screen already holds the restored
    // values when the message appears.
    scope.launch { snackbarHostState.showSnackbar(context.getString(R.string.settings_restored_defaults)) }
}

// --- State accessors of the hub's rows ---

private fun getTrimmingTurns(state: MutableState<Int>): Int = state.value
/**
 * Each accessor here only reads or writes value on the holder it is given. They add no checks and
 * no persistence, so writing through them changes the screen but not MemoryConfig.
 */
private fun setTrimmingTurns(state: MutableState<Int>, value: Int) { state.value = value }

private fun getTrimmingTokens(state: MutableState<Int>): Int = state.value
private fun setTrimmingTokens(state: MutableState<Int>, value: Int) { state.value = value }

private fun getFlushIntervalSeconds(state: MutableState<Long>): Long = state.value
private fun setFlushIntervalSeconds(state: MutableState<Long>, value: Long) { state.value = value }

private fun isDeepDreamEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setDeepDreamEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isCustomPromptsEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setCustomPromptsEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isDiaryEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setDiaryEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getDiaryTriggerThresholdMin(state: MutableState<Int>): Int = state.value
private fun setDiaryTriggerThresholdMin(state: MutableState<Int>, value: Int) { state.value = value }

private fun isFtsEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setFtsEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isVectorSearchEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setVectorSearchEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isConversationIndexEnabled(state: MutableState<Boolean>): Boolean = state.value
private fun setConversationIndexEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Used by the reset path. The master switch writes memoryEnabled directly instead.
 */
private fun setMemoryEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ═══════════════════════════════════════════════════════════════════════════════
// Sub-Screen Container
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
private fun MemorySubScreen(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Shared frame of the section screens: a scaffold with the page background and a top bar with
    // a back action. Inside is a padded, scrolling column that runs the caller's rows with 8 dp
    // gaps. No snackbar host is set, so screens using this frame have nowhere to show a snackbar.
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
    // Read once when the screen composes. The dialogs below write both this state and
    // MemoryConfig, so the two match while the screen is shown.
    val maxTurnsState = remember { mutableStateOf(MemoryConfig.getMaxContextTurns(context, conversationId)) }
    val maxTokensState = remember { mutableStateOf(MemoryConfig.getMaxContextTokens(context, conversationId)) }
    // Each value exists both as a holder and as a delegate over that same holder. The holders go
    // to contextSectionContent, which reads the limits and raises the dialog flags. The delegates
    // give this function plain reads and writes.
    val showMaxTurnsDialogState = remember { mutableStateOf(false) }
    val showMaxTokensDialogState = remember { mutableStateOf(false) }
    var maxTurns by maxTurnsState
    var maxTokens by maxTokensState
    var showMaxTurnsDialog by showMaxTurnsDialogState
    var showMaxTokensDialog by showMaxTokensDialogState

    // The dialogs are composed outside MemorySubScreen. An AlertDialog opens in its own window, so
    // it appears over the frame wherever it sits in the tree.
    MemorySubScreen(
        title = stringResource(R.string.memory_context_trimming),
        onBack = onBack
    ) {
        SettingsSection(title = stringResource(R.string.memory_context_trimming_session)) {
            contextSectionContent(
                maxTurns = maxTurnsState,
                showTurnsDialog = showMaxTurnsDialogState,
                maxTokens = maxTokensState,
                showTokensDialog = showMaxTokensDialogState,
                settingsSection = this
            )
        }
    }

    // ── Number Input Dialogs ──
    if (showMaxTurnsDialog) {
        // The dialog is composed only while its flag is true, so its remembered input text starts
        // from the current maxTurns on every opening. Confirm stores whatever NumberInputDialog
        // returns. An empty field gives 0, which the row then shows as unlimited.
        NumberInputDialog(
            title = stringResource(R.string.memory_max_context_turns),
            initialValue = maxTurns,
            supportingText = stringResource(R.string.memory_hint_turns),
            onDismiss = { showMaxTurnsDialog = false },
            onConfirm = remember(context, conversationId) { { v -> maxTurns = v; MemoryConfig.setMaxContextTurns(context, conversationId, v); showMaxTurnsDialog = false } }
        )
    }

    // Same flow for the token limit. A value such as 4000 is saved unchanged, and no upper bound
    // is checked here.
    if (showMaxTokensDialog) {
        NumberInputDialog(
            title = stringResource(R.string.memory_max_context_tokens),
            initialValue = maxTokens,
            supportingText = stringResource(R.string.memory_hint_tokens),
            onDismiss = { showMaxTokensDialog = false },
            onConfirm = remember(context, conversationId) { { v -> maxTokens = v; MemoryConfig.setMaxContextTokens(context, conversationId, v); showMaxTokensDialog = false } }
        )
    }
}

/**
 * Section screen for memory flushing: the check interval, the daily batch length, and four
 * switches for when a flush runs. Values are read from MemoryConfig once and passed as holders to
 * the content. The content raises the two dialog flags and persists the switches itself. The two
 * dialogs below persist through onIntervalSelected and onBatchMinutesSelected.
 */
@Composable
fun MemoryFlushSectionScreen(
    conversationId: String,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current

    // The interval is a Long in MemoryConfig, but NumberInputDialog works in Int. It is narrowed
    // with toInt when the dialog opens and widened again in onIntervalSelected.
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
        MemoryFlushSectionContent(
            context = context,
            conversationId = conversationId,
            intervalSecondsState = flushIntervalSeconds,
            intervalPickerVisible = showIntervalDialog,
            batchMinutesState = dailyFlushBatchMinutes,
            batchPickerVisible = showDailyBatchDialog,
            flushOnTrimState = flushOnTrim,
            flushOnSwitchState = flushOnSwitchConversation,
            flushOnBackgroundState = flushOnAppBackground,
            flushOnExitState = flushOnAppExit,
        )
    }

    // Interval dialog
    if (readIntervalDialogVisible(showIntervalDialog)) {
        // A stored 300 opens the dialog with 300 in its field, and the row shows it through
        // formatInterval as 5 minutes. Dismiss closes the dialog without writing anything.
        NumberInputDialog(
            title = stringResource(R.string.memory_flush_interval_seconds),
            initialValue = readFlushIntervalSeconds(flushIntervalSeconds).toInt(),
            supportingText = stringResource(R.string.memory_flush_interval_hint),
            onDismiss = { dismissIntervalPicker(showIntervalDialog) },
            onConfirm = { value ->
                onIntervalSelected(context, conversationId, flushIntervalSeconds, showIntervalDialog, value)
            }
        )
    }

    // Daily batch dialog
    if (readDailyDialogVisible(showDailyBatchDialog)) {
        // The batch minutes are saved exactly as entered. A value of 0 or less makes the row read
        // as off.
        NumberInputDialog(
            title = stringResource(R.string.memory_daily_flush_batch),
            initialValue = readDailyFlushBatch(dailyFlushBatchMinutes),
            supportingText = stringResource(R.string.memory_daily_flush_batch_hint),
            onDismiss = { dismissBatchPicker(showDailyBatchDialog) },
            onConfirm = { value ->
                onBatchMinutesSelected(context, conversationId, dailyFlushBatchMinutes, showDailyBatchDialog, value)
            }
        )
    }
}

/**
 * Thin accessors for the flush screen's holders. Each one only reads or writes value.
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

/**
 * Also used by the diary screen for its own interval dialog flag. Only the holder passed in is
 * read.
 */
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
    // Rows of the trimming screen. A limit of 0 or less reads as unlimited; a higher value fills
    // the summary, so 20 gives the turns summary with 20. Taps only raise the matching dialog
    // flag. The dialogs and their writes live in MemoryContextSectionScreen.
    SettingsItem(
        icon = Icons.Default.ContentCut,
        title = stringResource(R.string.memory_max_context_turns),
        subtitle = if (readMaxTurns(maxTurns) <= 0) {
            stringResource(R.string.memory_turns_unlimited)
        } else {
            stringResource(R.string.memory_turns_summary, readMaxTurns(maxTurns))
        },
        onClick = { setTurnsDialogVisible(showTurnsDialog, true) }
    )
    // Same rule as the turn row. An empty dialog field arrives as 0 and shows the unlimited text.
    SettingsItem(
        icon = Icons.Default.TextFields,
        title = stringResource(R.string.memory_max_context_tokens),
        subtitle = if (readMaxTokens(maxTokens) <= 0) {
            stringResource(R.string.memory_tokens_unlimited)
        } else {
            stringResource(R.string.memory_tokens_summary, readMaxTokens(maxTokens))
        },
        onClick = { setTokensDialogVisible(showTokensDialog, true) }
    )
}

/**
 * Closes the turns dialog without writing any value.
 */
internal fun onTurnsDialogDismiss(state: MutableState<Boolean>) {
    setTurnsDialogVisible(state, false)
}

/**
 * Applies a confirmed turn limit in three steps. The state is set first so the row updates, then
 * MemoryConfig is written, then the dialog flag is lowered. The value is stored as given,
 * including 0 or negatives.
 */
internal fun onMaxTurnsConfirmed(
    context: Context,
    conversationId: String,
    maxTurns: MutableState<Int>,
    showTurnsDialog: MutableState<Boolean>,
    value: Int
) {
    writeMaxTurns(maxTurns, value)
    MemoryConfig.setMaxContextTurns(context, conversationId, value)
    setTurnsDialogVisible(showTurnsDialog, false)
}

internal fun onTokensDialogDismiss(state: MutableState<Boolean>) {
    setTokensDialogVisible(state, false)
}

/**
 * Same three steps for the token limit: state, then MemoryConfig for this conversation, then the
 * dialog flag.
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

/**
 * Accessors for the trimming screen's holders. They only read or write value and do not persist.
 */
private fun readMaxTurns(state: MutableState<Int>): Int = state.value

private fun writeMaxTurns(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readMaxTokens(state: MutableState<Int>): Int = state.value

private fun writeMaxTokens(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setTurnsDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun setTokensDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

// Content of the memory flush sub screen: the system-level flush section.
@Composable
private fun ColumnScope.MemoryFlushSectionContent(
    context: Context,
    conversationId: String,
    intervalSecondsState: MutableState<Long>,
    intervalPickerVisible: MutableState<Boolean>,
    batchMinutesState: MutableState<Int>,
    batchPickerVisible: MutableState<Boolean>,
    flushOnTrimState: MutableState<Boolean>,
    flushOnSwitchState: MutableState<Boolean>,
    flushOnBackgroundState: MutableState<Boolean>,
    flushOnExitState: MutableState<Boolean>,
) {
    // Wraps the flush rows in one titled section. The holders pass straight through to
    // FlushSettingsContent, in the same order.
    SettingsSection(stringResource(R.string.memory_flush_system_section)) {
        FlushSettingsContent(
            context,
            conversationId,
            intervalSecondsState,
            intervalPickerVisible,
            batchMinutesState,
            batchPickerVisible,
            flushOnTrimState,
            flushOnSwitchState,
            flushOnBackgroundState,
            flushOnExitState,
        )
    }
}

/**
 * Flush rows. The interval and batch rows only raise their dialog flags. Each of the four switches
 * writes its holder and then MemoryConfig in a single handler. Handlers are remembered with
 * context and conversationId as keys. The holders they write are remembered by the screen, so the
 * cached lambdas keep writing the live objects.
 */
@Composable
private fun ColumnScope.FlushSettingsContent(
    context: Context,
    conversationId: String,
    intervalSecondsState: MutableState<Long>,
    intervalPickerVisible: MutableState<Boolean>,
    batchMinutesState: MutableState<Int>,
    batchPickerVisible: MutableState<Boolean>,
    flushOnTrimState: MutableState<Boolean>,
    flushOnSwitchState: MutableState<Boolean>,
    flushOnBackgroundState: MutableState<Boolean>,
    flushOnExitState: MutableState<Boolean>,
) {
    // formatInterval rounds down to whole units. For example, 3600 shows the hours string with 1,
    // and 3599 shows the minutes string with 59.
    SettingsItem(
        icon = Icons.Filled.Schedule,
        title = stringResource(R.string.memory_flush_interval),
        subtitle = formatInterval(context, intervalSecondsState.value),
        onClick = { intervalPickerVisible.value = true },
    )
    // A batch of 0 or less shows the off text. Any positive value fills the summary, for example
    // 15 minutes.
    SettingsItem(
        icon = Icons.Filled.Timelapse,
        title = stringResource(R.string.memory_daily_flush_batch),
        subtitle = if (batchMinutesState.value <= 0) {
            stringResource(R.string.memory_daily_flush_batch_off)
        } else {
            stringResource(R.string.memory_daily_flush_batch_summary, batchMinutesState.value)
        },
        onClick = { batchPickerVisible.value = true },
    )
    // The state is set before the store call, so the switch moves on the same frame as the tap.
    // The other three switches below follow the same order.
    val flushOnTrim = remember(context, conversationId) {
        { enabled: Boolean ->
            flushOnTrimState.value = enabled
            MemoryConfig.setFlushOnTrim(context, conversationId, enabled)
        }
    }
    SettingsToggleItem(
        icon = Icons.Filled.ContentCut,
        title = stringResource(R.string.memory_flush_on_trim),
        subtitle = stringResource(R.string.memory_flush_on_trim_hint),
        checked = flushOnTrimState.value,
        onCheckedChange = flushOnTrim,
    )
    val flushOnSwitch = remember(context, conversationId) {
        { enabled: Boolean ->
            flushOnSwitchState.value = enabled
            MemoryConfig.setFlushOnSwitchConversation(context, conversationId, enabled)
        }
    }
    SettingsToggleItem(
        icon = Icons.Filled.SwapHoriz,
        title = stringResource(R.string.memory_flush_on_switch),
        subtitle = stringResource(R.string.memory_flush_on_switch_hint),
        checked = flushOnSwitchState.value,
        onCheckedChange = flushOnSwitch,
    )
    val flushOnBackground = remember(context, conversationId) {
        { enabled: Boolean ->
            flushOnBackgroundState.value = enabled
            MemoryConfig.setFlushOnAppBackground(context, conversationId, enabled)
        }
    }
    SettingsToggleItem(
        icon = Icons.Filled.Pause,
        title = stringResource(R.string.memory_flush_on_background),
        subtitle = stringResource(R.string.memory_flush_on_background_hint),
        checked = flushOnBackgroundState.value,
        onCheckedChange = flushOnBackground,
    )
    val flushOnExit = remember(context, conversationId) {
        { enabled: Boolean ->
            flushOnExitState.value = enabled
            MemoryConfig.setFlushOnAppExit(context, conversationId, enabled)
        }
    }
    SettingsToggleItem(
        icon = Icons.Filled.ExitToApp,
        title = stringResource(R.string.memory_flush_on_exit),
        subtitle = stringResource(R.string.memory_flush_on_exit_hint),
        checked = flushOnExitState.value,
        onCheckedChange = flushOnExit,
    )
}

/**
 * Closes the interval dialog; the stored interval is left untouched.
 */
private fun dismissIntervalPicker(intervalPickerVisible: MutableState<Boolean>) {
    intervalPickerVisible.value = false
}

// Stores the chosen check interval and closes the picker.
private fun onIntervalSelected(
    context: Context,
    conversationId: String,
    intervalSecondsState: MutableState<Long>,
    intervalPickerVisible: MutableState<Boolean>,
    seconds: Int,
) {
    // Widens the dialog's Int to the Long that MemoryConfig stores for the interval, so 600
    // becomes 600L before both writes.
    val value = seconds.toLong()
    intervalSecondsState.value = value
    MemoryConfig.setFlushCheckIntervalSeconds(context, conversationId, value)
    intervalPickerVisible.value = false
}

/**
 * Closes the batch dialog without saving.
 */
private fun dismissBatchPicker(batchPickerVisible: MutableState<Boolean>) {
    batchPickerVisible.value = false
}

// Stores the chosen daily batch minutes and closes the picker.
private fun onBatchMinutesSelected(
    context: Context,
    conversationId: String,
    batchMinutesState: MutableState<Int>,
    batchPickerVisible: MutableState<Boolean>,
    minutes: Int,
) {
    // Writes the state, then the store, then closes the dialog, in the same order as the other
    // confirm helpers.
    batchMinutesState.value = minutes
    MemoryConfig.setDailyFlushBatchMinutes(context, conversationId, minutes)
    batchPickerVisible.value = false
}

/**
 * Writes the custom-prompts flag to the holder and then to MemoryConfig for the conversation.
 * Because the holder is written first, a switch bound to it updates before the store call runs.
 */
private fun onUseCustomPromptsChanged(
    context: Context, conversationId: String, state: MutableState<Boolean>, enabled: Boolean
) {
    setCustomPromptsToggle(state, enabled)
    MemoryConfig.setUseCustomPrompts(context, conversationId, enabled)
}

/**
 * Three rows that each open the prompt editor for one key. Both writes happen in the same click,
 * before the next composition, so the editor composes with the new key. The keys must equal cases
 * handled by PromptEditorDialog; any other key makes that dialog return without drawing. The
 * subtitles show fixed constant names as text.
 */
@Composable
private fun AnimatedVisibilityScope.promptsSectionContent(
    editingKey: MutableState<String>, editorOpen: MutableState<Boolean>
) {
    Column {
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
 * Closes the editor only. The key stays set, so reopening without choosing again edits the same
 * prompt.
 */
private fun onPromptEditorDismiss(editorOpen: MutableState<Boolean>) {
    setPromptEditorOpen(editorOpen, false)
}

// ===== 日记 =====

@Composable
fun MemoryDiarySectionScreen(conversationId: String, onBack: () -> Unit = {}) {
    // Section screen for the diary. promptText holds a prompt key, not prompt text. The diary row
    // sets it to diary_system in the same click that raises showPromptDialog. It starts empty, and
    // an empty key would make PromptEditorDialog return without drawing.
    val context = LocalContext.current
    val diaryEnabled = remember { mutableStateOf(MemoryConfig.isDiaryEnabled(context, conversationId)) }
    val thresholdMinutes = remember { mutableStateOf(MemoryConfig.getDiaryTriggerThresholdMin(context, conversationId)) }
    val showIntervalDialog = remember { mutableStateOf(false) }
    val showPromptDialog = remember { mutableStateOf(false) }
    val promptText = remember { mutableStateOf("") }

    MemorySubScreen(
        title = stringResource(R.string.diary_title),
        onBack = onBack,
    ) {
        MemoryDiarySectionContent(
            context = context,
            conversationId = conversationId,
            diaryEnabled = diaryEnabled,
            diaryTriggerThreshold = thresholdMinutes,
            showIntervalDialog = showIntervalDialog,
            selectedPromptKey = promptText,
            showPromptDialog = showPromptDialog,
        )
    }

    // The threshold dialog shares readIntervalDialogVisible with the flush screen, which reads
    // only the holder it is given. The confirm lambda is remembered with context and
    // conversationId as keys. The holders it captures are remembered above, so the cached lambda
    // writes the live ones.
    if (readIntervalDialogVisible(showIntervalDialog)) {
        NumberInputDialog(
            title = stringResource(R.string.memory_diary_interval_dialog_title),
            initialValue = readMinutes(thresholdMinutes),
            supportingText = stringResource(R.string.memory_diary_interval_dialog_hint),
            onDismiss = { closeIntervalDialog(showIntervalDialog) },
            onConfirm = remember(context, conversationId) {
                { minutes -> confirmDiaryInterval(context, conversationId, thresholdMinutes, showIntervalDialog, minutes) }
            },
        )
    }

    if (readPromptDialogVisible(showPromptDialog)) {
        // The text is read at composition; it holds the key of the prompt to edit, set by the
        // diary row before the dialog opens, and a later change to promptText recomposes this block.
        val text = readPromptText(promptText)
        PromptEditorDialog(
            personaId = conversationId,
            promptType = text,
            onDismiss = { closePromptDialog(showPromptDialog) },
        )
    }
}

/**
 * Accessors for the diary screen's holders. Each reads or writes value and nothing else.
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

private fun readPromptDialogVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writePromptDialogVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}

private fun readPromptText(state: MutableState<String>): String {
    return state.value
}

private fun setCustomPromptsToggle(state: MutableState<Boolean>, enabled: Boolean) {
    state.value = enabled
}

/**
 * Used by promptsSectionContent to choose which prompt PromptEditorDialog will edit.
 */
private fun setEditingPromptKey(state: MutableState<String>, key: String) {
    state.value = key
}

private fun setPromptEditorOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

// Diary section of the memory settings: enable toggle, and while enabled the
// trigger interval and the diary system prompt entries.
@Composable
fun MemoryDiarySectionContent(
    context: Context,
    conversationId: String,
    diaryEnabled: MutableState<Boolean>,
    diaryTriggerThreshold: MutableState<Int>,
    showIntervalDialog: MutableState<Boolean>,
    selectedPromptKey: MutableState<String>,
    showPromptDialog: MutableState<Boolean>
) {
    // The diary switch writes its holder and MemoryConfig. While it is on, the interval row and
    // the prompt row are shown. Its subtitle includes the trigger minutes only when on, so 30
    // fills the auto-write string with 30.
    SettingsSection(stringResource(R.string.diary_title)) {
        SettingsToggleItem(
            icon = Icons.Default.Edit,
            title = stringResource(R.string.memory_diary_enable),
            subtitle = if (diaryEnabled.value) {
                stringResource(R.string.memory_diary_auto_write, diaryTriggerThreshold.value)
            } else {
                stringResource(R.string.memory_diary_auto_write_off)
            },
            checked = diaryEnabled.value,
            onCheckedChange = { value: Boolean ->
                diaryEnabled.value = value
                MemoryConfig.setDiaryEnabled(context, conversationId, value)
            }
        )
        // Switching the diary off animates both rows out. The stored threshold and any custom
        // diary prompt are not touched.
        AnimatedVisibility(
            visible = diaryEnabled.value,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            Column {
                SettingsItem(
                    icon = Icons.Default.Schedule,
                    title = stringResource(R.string.memory_diary_interval),
                    subtitle = stringResource(R.string.memory_minutes_value, diaryTriggerThreshold.value),
                    onClick = { showIntervalDialog.value = true }
                )
                // Writes the key and the dialog flag in one click, so the dialog composes with
                // diary_system as its type.
                SettingsItem(
                    icon = Icons.Default.Description,
                    title = stringResource(R.string.memory_prompt_diary_system),
                    subtitle = "DIARY_SYSTEM_PROMPT",
                    onClick = {
                        selectedPromptKey.value = "diary_system"
                        showPromptDialog.value = true
                    }
                )
            }
        }
    }
}

/**
 * Closes the threshold dialog without saving anything.
 */
fun closeIntervalDialog(state: MutableState<Boolean>) {
    state.value = false
}

// Stores the chosen interval in the state and in MemoryConfig, then closes the dialog.
fun confirmDiaryInterval(context: Context, conversationId: String, diaryTriggerThreshold: MutableState<Int>, showIntervalDialog: MutableState<Boolean>, minutes: Int) {
    diaryTriggerThreshold.value = minutes
    // The minutes value is stored unchanged, both in state and in MemoryConfig for this
    // conversation.
    MemoryConfig.setDiaryTriggerThresholdMin(context, conversationId, minutes)
    showIntervalDialog.value = false
}

/**
 * Lowers the prompt dialog flag. The key in the prompt holder is kept.
 */
fun closePromptDialog(state: MutableState<Boolean>) {
    state.value = false
}

// ── Deep Dream 子屏幕 ──────────────────────────────────────────────────────────

@Composable
fun MemoryDreamSectionScreen(
    conversationId: String,
    onBack: () -> Unit = {}
) {
    // Section screen for deep dream: an enable switch, the lookback and max length rows shown only
    // while it is on, and a proactive-distillation switch shown either way. Values are read from
    // MemoryConfig when the screen composes. Each change writes the state and the store in the
    // same handler.
    val context = LocalContext.current
    var deepDreamEnabled by remember { mutableStateOf(MemoryConfig.isDeepDreamEnabled(context, conversationId)) }
    // A lookback of 0 or less reads as all days in the row. A positive number is shown as a day
    // count.
    var lookbackDays by remember { mutableStateOf(MemoryConfig.getDeepDreamLookbackDays(context, conversationId)) }
    var memoryMdMaxLength by remember { mutableStateOf(MemoryConfig.getMemoryMdMaxLength(context, conversationId)) }
    var proactiveInDistillation by remember { mutableStateOf(MemoryConfig.isProactiveInDistillation(context, conversationId)) }

    var showLookbackDialog by remember { mutableStateOf(false) }
    var showMaxLengthDialog by remember { mutableStateOf(false) }

    MemorySubScreen(stringResource(R.string.memory_deep_dream_title), onBack = onBack) {
        SettingsSection(title = stringResource(R.string.memory_deep_dream)) {
            SettingsToggleItem(
                icon = Icons.Default.NightsStay,
                title = stringResource(R.string.memory_deep_dream_enable),
                subtitle = stringResource(if (deepDreamEnabled) R.string.memory_deep_dream_on else R.string.memory_deep_dream_off),
                checked = deepDreamEnabled,
                onCheckedChange = {
                    // 状态 + 持久化
                    deepDreamEnabled = it
                    MemoryConfig.setDeepDreamEnabled(context, conversationId, it)
                }
            )

            AnimatedVisibility(
                visible = deepDreamEnabled,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // The two rows are stacked in a Column; AnimatedVisibility alone would draw them on
                // top of each other.
                Column {
                // With lookbackDays at 7, the subtitle is memory_lookback_days_desc filled with 7.
                // With 0, it is the all-days string.
                SettingsActionItem(
                    icon = Icons.Default.DateRange,
                    title = stringResource(R.string.memory_lookback_days),
                    subtitle = if (lookbackDays > 0) stringResource(R.string.memory_lookback_days_desc, lookbackDays) else stringResource(R.string.memory_lookback_days_all),
                    onClick = { showLookbackDialog = true }
                )

                SettingsActionItem(
                    icon = Icons.Default.Description,
                    title = stringResource(R.string.memory_md_max_length),
                    subtitle = stringResource(R.string.memory_md_max_length_desc, memoryMdMaxLength),
                    onClick = { showMaxLengthDialog = true }
                )
                }
            }

            // This switch sits outside the AnimatedVisibility, so it stays visible and usable
            // while deep dream is off.
            SettingsToggleItem(
                icon = Icons.Default.Forum,
                title = stringResource(R.string.memory_proactive_in_distillation),
                subtitle = if (proactiveInDistillation) stringResource(R.string.memory_proactive_distill_on)
                          else stringResource(R.string.memory_proactive_distill_off),
                checked = proactiveInDistillation,
                onCheckedChange = { newValue ->
                    // 状态 + 持久化
                    proactiveInDistillation = newValue
                    MemoryConfig.setProactiveInDistillation(context, conversationId, newValue)
                }
            )
        }
    }

    // Confirm stores the number NumberInputDialog returns. An empty field gives 0, which the row
    // then shows as the all-days text.
    if (showLookbackDialog) {
        NumberInputDialog(
            title = stringResource(R.string.memory_lookback_days_dialog_title),
            initialValue = lookbackDays,
            supportingText = stringResource(R.string.memory_lookback_days_dialog_hint),
            onDismiss = { showLookbackDialog = false },
            onConfirm = {
                lookbackDays = it
                MemoryConfig.setDeepDreamLookbackDays(context, conversationId, it)
                showLookbackDialog = false
            }
        )
    }

    // The max length is saved as entered. No lower or upper bound is checked here, so 0 is stored
    // as 0.
    if (showMaxLengthDialog) {
        NumberInputDialog(
            title = stringResource(R.string.memory_md_max_length_dialog_title),
            initialValue = memoryMdMaxLength,
            supportingText = stringResource(R.string.memory_md_max_length_dialog_hint),
            onDismiss = { showMaxLengthDialog = false },
            onConfirm = {
                memoryMdMaxLength = it
                MemoryConfig.setMemoryMdMaxLength(context, conversationId, it)
                showMaxLengthDialog = false
            }
        )
    }
}

/**
 * Memory prompts section — toggles custom prompts for the conversation and, while they are on,
 * offers the prompt editor.
 */
@Composable
fun MemoryPromptsSectionScreen(conversationId: String, onBack: () -> Unit = {}) {
    val context = LocalContext.current
    // Read once when the screen composes. The switch writes this state and MemoryConfig in the
    // same handler.
    var useCustomPrompts by remember {
        mutableStateOf(MemoryConfig.isUseCustomPrompts(context, conversationId))
    }
    var showPromptEditor by remember { mutableStateOf(false) }

    // Editable prompt text state (initialized from defaults on first open)
    var editedPromptText by remember { mutableStateOf("") }

    MemorySubScreen(
        title = stringResource(R.string.memory_prompt_customization),
        onBack = onBack,
    ) {
        SettingsSection(title = stringResource(R.string.memory_prompt_customization)) {
            SettingsToggleItem(
                icon = Icons.Default.Edit,
                title = stringResource(R.string.memory_use_custom_prompts),
                subtitle = if (useCustomPrompts) stringResource(R.string.memory_use_custom_prompts_on)
                else stringResource(R.string.memory_use_custom_prompts_off),
                checked = useCustomPrompts,
                onCheckedChange = { enabled ->
                    useCustomPrompts = enabled
                    MemoryConfig.setUseCustomPrompts(context, conversationId, enabled)
                },
            )

            // Editor entry shown while custom prompts are on
            AnimatedVisibility(
                visible = useCustomPrompts,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                Column {
                    // The tap also raises showPromptEditor, which composes the editor below fixed
                    // to the summarize_system key.
                    SettingsItem(
                        icon = Icons.Default.Edit,
                        title = stringResource(R.string.memory_prompt_editor_summary),
                        subtitle = stringResource(R.string.memory_prompt_editor_summary_hint),
                        onClick = {
                            editedPromptText = MemoryPrompts.summarizeSystemPrompt(context)
                            showPromptEditor = true
                        },
                    )
                }
            }
        }
    }

    // Prompt editor as a full-screen dialog.
    if (showPromptEditor) {
        // The dialog leaves composition when closed, so its remembered text starts again from the
        // stored summarize (distillation) prompt on the next open.
        PromptEditorDialog(
            personaId = conversationId,
            promptType = "summarize_system",
            onDismiss = { showPromptEditor = false },
        )
    }
}

/**
 * Editor for one stored prompt, chosen by promptType. The when maps each known key to a Quad of
 * title, default prompt from MemoryPrompts, a reader of the stored custom prompt, a writer, and
 * the placeholder list. An unknown key returns before any state is created, so nothing is drawn.
 * personaId is the id handed to MemoryConfig's custom prompt getters and setters.
 */
@Composable
private fun PromptEditorDialog(
    personaId: String,
    promptType: String,
    onDismiss: () -> Unit,
) {
    val context = androidx.compose.ui.platform.LocalContext.current

    // Map prompt type to display values
    val (title, currentPrompt, onReset, onSave, placeholders) = when (promptType) {
        "summarize_system" -> Quad(
            stringResource(R.string.memory_prompt_summarize_system),
            MemoryPrompts.summarizeSystemPrompt(context),
            { MemoryConfig.getCustomSummarizeSystemPrompt(context, personaId) },
            { prompt: String? -> MemoryConfig.setCustomSummarizeSystemPrompt(context, personaId, prompt) },
            MemoryPrompts.SUMMARIZE_SYSTEM_PLACEHOLDERS,
        )
        "dream_system" -> Quad(
            stringResource(R.string.memory_prompt_dream_system),
            MemoryPrompts.dreamSystemPrompt(context),
            { MemoryConfig.getCustomDreamSystemPrompt(context, personaId) },
            { prompt: String? -> MemoryConfig.setCustomDreamSystemPrompt(context, personaId, prompt) },
            MemoryPrompts.DREAM_SYSTEM_PLACEHOLDERS,
        )
        "diary_system" -> Quad(
            stringResource(R.string.memory_prompt_diary_system),
            MemoryPrompts.diarySystemPrompt(context),
            { MemoryConfig.getCustomDiarySystemPrompt(context, personaId) },
            { prompt: String? -> MemoryConfig.setCustomDiarySystemPrompt(context, personaId, prompt) },
            MemoryPrompts.DIARY_SYSTEM_PLACEHOLDERS,
        )
        "memory_section" -> Quad(
            stringResource(R.string.memory_prompt_memory_section),
            MemoryPrompts.memorySectionTemplate(context),
            { MemoryConfig.getCustomMemorySectionTemplate(context, personaId) },
            { prompt: String? -> MemoryConfig.setCustomMemorySectionTemplate(context, personaId, prompt) },
            MemoryPrompts.MEMORY_SECTION_PLACEHOLDERS,
        )
        else -> return
    }

    // The text starts from the stored custom prompt, or from the default when the reader returns
    // null. remember has no key, so a changed promptType keeps the old text while the dialog stays
    // composed. Callers remove the dialog from composition when it closes, which runs this read
    // again on the next open.
    var text by remember { mutableStateOf(onReset() ?: currentPrompt) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The reset button appears only while the text differs from the default. Example:
                // a stored custom prompt differs, so the button shows; reset writes null to clear
                // the custom prompt and puts the default back, which hides the button. The dialog
                // stays open after a reset.
                if (text != currentPrompt) {
                    TextButton(
                        onClick = {
                            onSave(null)  // clear custom
                            text = currentPrompt  // reset to default
                        },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                    ) {
                        Text(stringResource(R.string.memory_config_reset), fontSize = 12.sp)
                    }
                }
                // Save passes the text to the setter as it stands, even when it equals the
                // default, and then dismisses.
                TextButton(
                    onClick = {
                        onSave(text)
                        onDismiss()
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.tertiary,
                    ),
                ) {
                    Text("保存", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", fontSize = 12.sp)
            }
        },
        title = {
            Text(title, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The hint and the list appear only when the prompt type has placeholders. Each
                // entry prints its name in braces, a dash and its description, in a small
                // monospace font.
                if (placeholders.isNotEmpty()) {
                    Text(
                        stringResource(R.string.memory_config_placeholder_hint),
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    placeholders.forEach { (name, desc) ->
                        Text(
                            "{$name} — $desc",
                            fontSize = 9.sp,
                            color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f),
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
                // The field shows between 5 and 15 lines; longer text scrolls inside the field.
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 5,
                    maxLines = 15,
                    placeholder = {
                        Text(
                            stringResource(R.string.memory_config_custom_prompt_hint),
                            fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                        focusedBorderColor = MaterialTheme.colorScheme.tertiary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                    ),
                )
            }
        },
    )
}

/**
 * Stores content as the conversation's custom memory section template through MemoryConfig.
 */
private fun saveMemorySectionTemplate(context: Context, conversationId: String, content: String) {
    MemoryConfig.setCustomMemorySectionTemplate(context, conversationId, content)
}

private fun promptText(textState: MutableState<String>): String {
    return textState.value
}

@Composable
private fun PromptEditorText(text: String) {
    Text(text)
}

/**
 * Alternative editor body: a line listing the placeholder tokens, or a no-placeholders line, above
 * a text field bound to textState. Tokens are joined with a comma and a space, so tokens a and b
 * read as a, b.
 */
@Composable
private fun PromptEditorBody(
    placeholders: List<MemoryPrompts.Placeholder>,
    textState: MutableState<String>
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        val placeholderText = if (placeholders.isEmpty()) {
            stringResource(R.string.memory_no_placeholders)
        } else {
            val tokens = placeholders.joinToString(", ") { it.token }
            stringResource(R.string.memory_available_placeholders, tokens)
        }

        Text(
            text = placeholderText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        SolmeTextField(
            value = promptText(textState),
            onValueChange = { textState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.memory_prompt_label)) },
            maxLines = 15,
            minLines = 8
        )
    }
}

/**
 * The reset button only replaces the edited text with resetText, and nothing is stored at that
 * point. Save passes the current text to onSave and then dismisses.
 */
@Composable
private fun PromptEditorConfirmButtons(
    resetText: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>
) {
    Row {
        // Replaces the edited text with the given text
        TextButton(onClick = { textState.value = resetText }) {
            Text(stringResource(R.string.memory_reset_default))
        }
        Spacer(modifier = Modifier.width(8.dp))
        TextButton(onClick = {
            onSave(promptText(textState))
            onDismiss()
        }) {
            Text(stringResource(R.string.save))
        }
    }
}

@Composable
private fun PromptEditorDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.cancel))
    }
}

/**
 * Destructuring operators for Quad, returning the fields first to fifth in declaration order.
 */
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component1(): A = first
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component2(): B = second
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component3(): C = third
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component4(): D = fourth
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component5(): E = fifth

// --- Empty callbacks ---

fun defaultOnBack() = Unit
/**
 * No-op defaults for callbacks that need a value.
 */
fun defaultOnManageConfigs() = Unit

// --- State readers/writers ---

private fun readVectorEnabled(m: MutableState<Boolean>): Boolean = m.value
/**
 * Read and write pairs over the search screen's holders. None of them checks ranges or writes to
 * MemoryConfig.
 */
private fun writeVectorEnabled(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readFtsEnabled(m: MutableState<Boolean>): Boolean = m.value
private fun writeFtsEnabled(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readConversationIndexEnabled(m: MutableState<Boolean>): Boolean = m.value
private fun writeConversationIndexEnabled(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readVectorWeight(m: MutableState<Float>): Float = m.value
private fun writeVectorWeight(m: MutableState<Float>, v: Float) { m.value = v }

private fun readKeywordWeight(m: MutableState<Float>): Float = m.value
private fun writeKeywordWeight(m: MutableState<Float>, v: Float) { m.value = v }

private fun readChunkMaxTokens(m: MutableState<Int>): Int = m.value
private fun writeChunkMaxTokens(m: MutableState<Int>, v: Int) { m.value = v }

private fun readChunkOverlapTokens(m: MutableState<Int>): Int = m.value
private fun writeChunkOverlapTokens(m: MutableState<Int>, v: Int) { m.value = v }

private fun readTemporalDecayHalfLifeDays(m: MutableState<Int>): Int = m.value
private fun writeTemporalDecayHalfLifeDays(m: MutableState<Int>, v: Int) { m.value = v }

private fun readMaxResults(m: MutableState<Int>): Int = m.value
private fun writeMaxResults(m: MutableState<Int>, v: Int) { m.value = v }

private fun readMinScore(m: MutableState<Float>): Float = m.value
private fun writeMinScore(m: MutableState<Float>, v: Float) { m.value = v }

private fun readShowWeightDialog(m: MutableState<Boolean>): Boolean = m.value
private fun writeShowWeightDialog(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readShowChunkDialog(m: MutableState<Boolean>): Boolean = m.value
private fun writeShowChunkDialog(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readShowTemporalDecayDialog(m: MutableState<Boolean>): Boolean = m.value
private fun writeShowTemporalDecayDialog(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readShowResultFilterDialog(m: MutableState<Boolean>): Boolean = m.value
private fun writeShowResultFilterDialog(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readShowEmbeddingConfigDialog(m: MutableState<Boolean>): Boolean = m.value
private fun writeShowEmbeddingConfigDialog(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readSelectedEmbeddingConfigId(m: MutableState<String>): String = m.value

private fun readShowConfirmDialog(m: MutableState<Boolean>): Boolean = m.value
fun writeShowConfirmDialog(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readShowInfoDialog(m: MutableState<Boolean>): Boolean = m.value
fun writeShowInfoDialog(m: MutableState<Boolean>, v: Boolean) { m.value = v }

private fun readShowSnackbarDialog(m: MutableState<Boolean>): Boolean = m.value
private fun writeShowSnackbarDialog(m: MutableState<Boolean>, v: Boolean) { m.value = v }

/**
 * A null progress means no rebuild is running. startRebuild clears it back to null when the
 * rebuild returns.
 */
private fun readRebuildProgress(m: MutableState<RebuildProgress?>): RebuildProgress? = m.value
private fun writeRebuildProgress(m: MutableState<RebuildProgress?>, v: RebuildProgress?) { m.value = v }

/**
 * Runs a full vector rebuild for the conversation in scope. The workspace folder is resolved
 * first. The rebuild then runs on IO while rebuildTotalChunks writes progress into rebuildState,
 * which opens and updates the blocking progress dialog. When it returns, progress is reset to null
 * and a snackbar reports the total chunk count.
 */
private fun startRebuild(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    cid: String,
    snackbarHostState: SnackbarHostState,
    rebuildState: MutableState<RebuildProgress?>,
) {
    scope.launch {
        // Resolved on the scope's own dispatcher before the switch to IO. The folder follows the
        // order in resolveWorkspaceDir.
        val wsDir = resolveWorkspaceDir(context, cid)
        // Reading files and calling the embedding API run on the IO dispatcher to keep the caller's
        // thread free. The code after this block resumes on the scope's own dispatcher.
        val count = kotlinx.coroutines.withContext(Dispatchers.IO) {
            rebuildTotalChunks(context, wsDir, cid, rebuildState)
        }
        // Progress is cleared before the snackbar because showSnackbar suspends until the message
        // is gone. In the other order, the blocking dialog would stay up for as long as the
        // snackbar shows.
        writeRebuildProgress(rebuildState, null)
        // The count is the sum of memory and conversation chunks, so 40 and 60 give 100 in the
        // message.
        snackbarHostState.showSnackbar(context.getString(R.string.memory_rebuild_done, count))
    }
}

// --- Section Content ---

@Composable
fun memorySearchMethodTitle(onBack: () -> Unit) {
    // Top bar of the search screen, with the same title as the hub's search row.
    SettingsSubTopBar(title = stringResource(R.string.memory_search_method), onBack = onBack)
}
@Composable
fun memorySearchSnackbar(hostState: SnackbarHostState) {
    // Used by both the hub's and the search screen's scaffolds. Messages posted to the given state
    // appear here.
    SnackbarHost(hostState)
}

// Composable content of the embedding and search section of the memory settings screen,
// with its summaries and setting items.
@Composable
private fun SearchSectionContent(
    context: Context,
    selectedEmbeddingConfigId: MutableState<String?>,
    vectorWeight: MutableState<Float>,
    keywordWeight: MutableState<Float>,
    chunkSize: MutableState<Int>,
    chunkOverlap: MutableState<Int>,
    decayDays: MutableState<Int>,
    resultLimit: MutableState<Int>,
    minScore: MutableState<Float>,
    showEmbeddingPicker: MutableState<Boolean>,
    showWeightDialog: MutableState<Boolean>,
    showChunkDialog: MutableState<Boolean>,
    showDecayDialog: MutableState<Boolean>,
    showFilterDialog: MutableState<Boolean>,
    onConfigureEmbedding: () -> Unit,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // Embedding and ranking rows of the search screen, shown only while vector search is on. Each
    // subtitle reads a holder, and each tap raises a dialog flag owned by the screen. Numbers are
    // formatted here, and nothing is written.
    Column(
            modifier = Modifier,
        verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.memory_embedding_guide),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )

            // The config list is read once when this block enters composition, with no key. Hiding
            // and showing vector search composes the block again and re-reads the list.
            val embeddingConfigs = remember { DataStore.getEmbeddingConfigs(context) }
            val effectiveConfigId = selectedEmbeddingConfigId.value
            // activeConfigId holds a config object, not an id. It is null both when no id is
            // stored and when the stored id matches no saved config; either way, the summary falls
            // back to the first saved config. Example: with stored id b and only config a saved,
            // the row names a as the default.
            val activeConfigId = if (effectiveConfigId.isNullOrEmpty()) {
                null
            } else {
                embeddingConfigs.firstOrNull { it.id == selectedEmbeddingConfigId.value }
            }
            val embeddingSummary = when {
                activeConfigId != null -> stringResource(
                    R.string.memory_embedding_selected,
                    activeConfigId.name.ifBlank { stringResource(R.string.embedding_unnamed) },
                    activeConfigId.modelName
                )
                // With no active selection but at least one config, the summary names the first
                // config as the default. A blank name is shown as the unnamed string.
                embeddingConfigs.isNotEmpty() -> embeddingConfigs.first().let { first ->
                    stringResource(
                        R.string.memory_embedding_default_with_name,
                        first.name.ifBlank { stringResource(R.string.embedding_unnamed) },
                        first.modelName
                    )
                }
                else -> stringResource(R.string.memory_embedding_not_configured)
            }
            // With no saved configs, a tap goes straight to config management; otherwise it opens
            // the picker. The lambda is keyed on the list and the callback, so a re-read list
            // rebuilds it.
            val onEmbeddingClick = remember(embeddingConfigs, onConfigureEmbedding) {
                { if (embeddingConfigs.isEmpty()) onConfigureEmbedding() else { showEmbeddingPicker.value = true } }
            }
            SettingsItem(
                icon = Icons.Default.Search,
                title = stringResource(R.string.memory_embedding_model),
                subtitle = embeddingSummary,
                onClick = onEmbeddingClick
            )

            // Both weights print with two decimals in the default locale, so 0.7 shows as 0.70.
            SettingsItem(
                icon = Icons.Default.Scale,
                title = stringResource(R.string.memory_vector_keyword_weight),
                subtitle = stringResource(R.string.memory_weight_summary, "%.2f".format(vectorWeight.value), "%.2f".format(keywordWeight.value)),
                    onClick = remember { { showWeightDialog.value = true } }
            )
            Text(
                text = stringResource(R.string.memory_score_formula),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
            // An unkeyed remember is enough here because the lambda captures only the flag holder,
            // which the screen keeps for its whole lifetime.
            SettingsItem(
                icon = Icons.Default.ContentCut,
                title = stringResource(R.string.memory_chunk_params),
                subtitle = stringResource(R.string.memory_chunk_summary, chunkSize.value, chunkOverlap.value),
                    onClick = remember { { showChunkDialog.value = true } }
            )
            Text(
                text = stringResource(R.string.memory_chunk_desc),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
            // The half-life is shown as a plain day count, for example 30 days.
            SettingsItem(
                icon = Icons.Default.Timer,
                title = stringResource(R.string.memory_decay_half_life),
                subtitle = stringResource(R.string.memory_days_value, decayDays.value),
                    onClick = remember { { showDecayDialog.value = true } }
            )
            Text(
                text = stringResource(R.string.memory_decay_desc),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
            // The count is printed as is and the minimum score with two decimals, so 10 and 0.3
            // read as 10 and 0.30.
            SettingsItem(
                icon = Icons.Default.FilterList,
                title = stringResource(R.string.memory_result_filter_title),
                subtitle = stringResource(R.string.memory_result_filter_summary, resultLimit.value, "%.2f".format(minScore.value)),
                    onClick = remember { { showFilterDialog.value = true } }
            )
            Text(
                text = stringResource(R.string.memory_result_filter_desc),
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                style = MaterialTheme.typography.bodySmall
            )
        }
}

/**
 * Writes the conversation index flag to the holder and to MemoryConfig. It does not call
 * syncMemorySettings, unlike the toggle handlers inside MemorySearchSectionScreen.
 */
private fun handleConversationIndexToggled(
    context: Context,
    conversationId: String,
    enabledState: MutableState<Boolean>,
    incoming: Boolean,
) {
    enabledState.value = incoming
    MemoryConfig.setConversationIndexEnabled(context, conversationId, incoming)
}

private fun dismissWeightsDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

/**
 * Stores both weights in state and MemoryConfig, then closes the dialog. The two values are
 * independent: nothing here makes them sum to 1, so 0.7 and 0.7 are both kept.
 */
private fun confirmWeights(
    context: Context,
    conversationId: String,
    vectorState: androidx.compose.runtime.MutableState<Float>,
    keywordState: androidx.compose.runtime.MutableState<Float>,
    showState: androidx.compose.runtime.MutableState<Boolean>,
    parsedVector: Float,
    parsedKeyword: Float,
) {
    vectorState.value = parsedVector
    keywordState.value = parsedKeyword
    MemoryConfig.setVectorWeight(context, conversationId, parsedVector)
    MemoryConfig.setKeywordWeight(context, conversationId, parsedKeyword)
    showState.value = false
}

private fun dismissChunkDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

/**
 * Stores max and overlap tokens as given. No check ties the overlap to the max, so an overlap of
 * 600 with a max of 400 is saved as is.
 */
private fun confirmChunk(
    context: Context,
    conversationId: String,
    maxTokensState: androidx.compose.runtime.MutableState<Int>,
    overlapTokensState: androidx.compose.runtime.MutableState<Int>,
    showState: androidx.compose.runtime.MutableState<Boolean>,
    parsedMaxTokens: Int,
    parsedOverlapTokens: Int,
) {
    maxTokensState.value = parsedMaxTokens
    overlapTokensState.value = parsedOverlapTokens
    MemoryConfig.setChunkMaxTokens(context, conversationId, parsedMaxTokens)
    MemoryConfig.setChunkOverlapTokens(context, conversationId, parsedOverlapTokens)
    showState.value = false
}

private fun dismissHalfLifeDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

/**
 * Writes the half-life days to state and MemoryConfig, then closes the dialog.
 */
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

/**
 * Stores the result count and minimum score in state and MemoryConfig, then closes. The count's
 * lower bound of 1 comes from ResultFilterConfirmButton, not from here.
 */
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

/**
 * Closes the picker before calling dismiss, so a callback that raises another dialog does so after
 * this one is already down.
 */
private fun dismissEmbeddingDialogThen(
    dismiss: () -> Unit,
    showState: androidx.compose.runtime.MutableState<Boolean>,
) {
    showState.value = false
    dismiss()
}

/**
 * Swaps dialogs: one flag is lowered and the rebuild confirmation is raised in the same step.
 */
private fun confirmRebuild(
    dismissDialogState: androidx.compose.runtime.MutableState<Boolean>,
    showConfirmState: androidx.compose.runtime.MutableState<Boolean>,
) {
    dismissDialogState.value = false
    showConfirmState.value = true
}

/**
 * Each of these lowers a single dialog flag and does nothing else.
 */
private fun dismissRebuildDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

private fun dismissRebuildStartDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

private fun dismissRebuildProgressDialog(showState: androidx.compose.runtime.MutableState<Boolean>) {
    showState.value = false
}

private fun noOpAction() {
    // No-op callback.
}

/** 显示重建进度 */
@Composable
private fun MemorySearchProgress(progress: RebuildProgress) {
	// Shows the current phase label, the done and total counts, and a determinate progress ring.
	Column(
		modifier = Modifier.fillMaxWidth(),
		horizontalAlignment = Alignment.CenterHorizontally,
	) {
		// With 3 done of 12, the ring shows 0.25. A total of 0 gives 0 instead of dividing by
		// zero.
		val fraction = if (progress.total > 0) progress.current.toFloat() / progress.total else 0f
		CircularProgressIndicator(
			progress = { fraction },
		)
		Spacer(modifier = Modifier.height(16.dp))
		Text(
			text = stringResource(
				R.string.memory_rebuild_progress,
				progress.phase,
				progress.current,
				progress.total,
			),
		)
		Spacer(modifier = Modifier.height(8.dp))
		Text(
			text = stringResource(R.string.memory_rebuild_warning),
			style = MaterialTheme.typography.bodySmall,
			color = MaterialTheme.colorScheme.onSurfaceVariant,
		)
	}
}

/** 将秒格式化为人类可读的时间（秒/分钟/小时） */
private fun formatInterval(context: android.content.Context, seconds: Long): String = when {
	// Integer division truncates, so 90 seconds shows as 1 minute and 5400 seconds as 1 hour.
	// Negative values fall into the seconds branch and print unchanged.
	seconds < 60 -> context.getString(R.string.memory_seconds_value, seconds)
	seconds < 3600 -> context.getString(R.string.memory_minutes_value, seconds / 60)
	else -> context.getString(R.string.memory_hours_value, seconds / 3600)
}

/** 解析对话对应的 workspace 路径：优先 TA 的工作区文件夹，其次对话标题，最后对话 ID */
private fun resolveWorkspaceDir(context: android.content.Context, conversationId: String): File {
	// A missing conversation skips both name sources and falls back to the id. Blank names count
	// as missing, so a TA with a blank folder name and a conversation titled Notes resolves to the
	// Notes folder.
	val conv = DataStore.getConversationById(context, conversationId)
	val ta = conv?.taId?.let { DataStore.getTAById(context, it) }
	val folderName = ta?.workspaceFolder?.takeIf { it.isNotBlank() }
		?: conv?.title?.takeIf { it.isNotBlank() }
		?: conversationId
	// The chosen name goes to WorkspaceManager.getTAFolder, which returns the directory for it.
	return WorkspaceManager.getTAFolder(context, folderName)
}

/** 数字输入对话框 */
@Composable
private fun NumberInputDialog(
	title: String,
	initialValue: Int,
	supportingText: String = "",
	onDismiss: () -> Unit,
	onConfirm: (Int) -> Unit,
) {
	// The text is remembered without a key and seeded from initialValue. Callers compose the
	// dialog only while it is open, so each opening starts from the current value.
	var inputText by remember { mutableStateOf(initialValue.toString()) }

	// Confirm parses the text. An empty field gives 0. Digits beyond the Int range, such as
	// 99999999999, also give 0, because toIntOrNull returns null. Dismiss sends nothing back.
	AlertDialog(
		onDismissRequest = onDismiss,
		title = { Text(title) },
		text = {
			Column {
				// Every edit keeps digits only, so typing 12a3 leaves 123 and a minus sign cannot
				// be typed. An initial negative value such as -1 is still shown, and is confirmed
				// as -1 if left untouched.
				SolmeTextField(
					value = inputText,
					onValueChange = { newValue ->
						inputText = newValue.filter { c -> c.isDigit() }
					},
					label = { Text(stringResource(R.string.memory_number_input_placeholder)) },
					modifier = Modifier.fillMaxWidth(),
					singleLine = true,
				)
				// The spacer and hint line are omitted when supportingText is blank.
				if (supportingText.isNotBlank()) {
					Spacer(modifier = Modifier.height(8.dp))
					Text(supportingText, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
				}
			}
		},
		confirmButton = {
			TextButton(onClick = { onConfirm(inputText.toIntOrNull() ?: 0) }) { Text(stringResource(R.string.memory_save)) }
		},
		dismissButton = {
			TextButton(onClick = onDismiss) { Text(stringResource(R.string.memory_cancel)) }
		},
	)
}

/**
 * Embedding 配置选择对话框
 *
 * @param configKey 读取当前 Embedding 配置 ID 所用的键
 * @param onConfirm 确定回调
 * @param onConfigSelected 选择配置回调
 * @param onConfigManagement 配置管理回调
 */
@Composable
private fun EmbeddingConfigSelectDialog(
    configKey: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onConfigSelected: (String) -> Unit,
    onConfigManagement: (() -> Unit)? = null
) {
    // The list and the current id are read once per opening. A tap calls onConfigSelected but does
    // not update currentConfigId, so the radio mark moves only after the dialog is opened again.
    // In the search screen, the same tap also closes the dialog.
    val context = LocalContext.current
    val embeddingConfigs = remember { DataStore.getEmbeddingConfigs(context) }
    val currentConfigId = remember { MemoryConfig.getEmbeddingConfigId(context, configKey) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Embedding 配置") },
        text = {
            Column {
                // 配置列表
                embeddingConfigs.forEach { config ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Both the row and its radio button call onConfigSelected with the
                                // same id.
                                onConfigSelected(config.id)
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = currentConfigId == config.id,
                            onClick = { onConfigSelected(config.id) }
                        )
                        Text(
                            text = config.name,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = 8.dp)
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text("确定")
            }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 左边：配置管理按钮（仅在提供回调时显示）
                if (onConfigManagement != null) {
                    // Shown only when a management callback is passed.
                    TextButton(onClick = onConfigManagement) {
                        Text("Embedding 配置管理")
                    }
                }
                // 右边：取消按钮
                TextButton(onClick = onDismiss) {
                    Text("取消")
                }
            }
        }
    )
}

// Content of the embedding configuration picker: a default option followed by
// one selectable row per saved embedding configuration.
@Composable
private fun EmbeddingConfigSelectContent(
    configList: List<EmbeddingConfig>,
    selectedId: String?,
    onSelect: (EmbeddingConfig?) -> Unit
) {
    // Picker body with a default row first. That row is selected while selectedId is null or
    // empty, and choosing it calls onSelect with null. The radios have no click handler of their
    // own, so each whole row, radio included, handles the tap.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onSelect(null) }
                .padding(vertical = 8.dp)
        ) {
            RadioButton(selected = selectedId.isNullOrEmpty(), onClick = null)
            Spacer(Modifier.width(8.dp))
            Column {
                Text(text = stringResource(R.string.message_settings_segment_default), fontWeight = FontWeight.Medium)
                Text(
                    text = if (configList.isNotEmpty()) {
                        // The default row names the first saved config, as the search summary
                        // does, or shows a no-config line when the list is empty.
                        val name = configList.first().name.ifBlank { stringResource(R.string.embedding_unnamed) }
                        stringResource(R.string.memory_embedding_use_first, name)
                    } else {
                        stringResource(R.string.memory_no_embedding_config)
                    },
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        HorizontalDivider()
        for (config in configList) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(config) }
                    .padding(vertical = 8.dp)
            ) {
                RadioButton(selected = selectedId == config.id, onClick = null)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text(
                        text = config.name.ifBlank { stringResource(R.string.embedding_unnamed) },
                        fontWeight = FontWeight.Medium
                    )
                    // Model name and base URL share one line, kept to a single line when long.
                    Text(
                        text = "${config.modelName} · ${config.baseUrl}",
                        fontSize = 11.sp,
                        maxLines = 1,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Single-purpose setters for string holders; each stores the value unchanged.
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

/**
 * Body of the result filter dialog: a digits-only count field and a 0 to 1 slider for the minimum
 * score, both writing the dialog's own holders. The label shows the score with two decimals, so
 * 0.35 reads as 0.35.
 */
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
        // Non-digits are dropped on every edit, so the field can be empty but never holds a sign
        // or a decimal point.
        SolmeTextField(
            value = resultCountText(resultCountText),
            onValueChange = { value ->
                updateResultCountText(resultCountText, value.filter { it.isDigit() })
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(
                R.string.memory_min_score_value,
                "%.2f".format(resultMinScore(resultMinScore)),
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The slider keeps the score within 0 to 1, so the confirm button needs no range check on
        // it.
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

/**
 * Traced through the rule below: an empty field gives 10, 0 gives 1, and 25 stays 25. The score is
 * passed as the slider left it.
 */
@Composable
private fun ResultFilterConfirmButton(
    onConfirm: (Int, Float) -> Unit,
    resultCountText: MutableState<String>,
    resultMinScore: MutableState<Float>,
) {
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

/**
 * Accessors for the result filter's holders, reading or writing value only.
 */
private fun resultCountText(state: MutableState<String>): String = state.value

private fun resultMinScore(state: MutableState<Float>): Float = state.value

private fun setResultMinScore(state: MutableState<Float>, value: Float) {
    state.value = value
}

/**
 * The result filter dialog: the count and minimum score start from the stored values, and only
 * Save passes them on.
 */
@Composable
private fun ResultFilterDialog(
    initialMaxResults: Int,
    initialMinScore: Float,
    onDismiss: () -> Unit,
    onConfirm: (Int, Float) -> Unit,
) {
    // Both drafts are seeded once per opening. The screen composes this dialog only while its flag
    // is on.
    val resultCountText = remember { mutableStateOf(initialMaxResults.toString()) }
    val resultMinScore = remember { mutableStateOf(initialMinScore) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.memory_result_filter_title)) },
        text = { ResultFilterContent(resultCountText, resultMinScore) },
        confirmButton = { ResultFilterConfirmButton(onConfirm, resultCountText, resultMinScore) },
        dismissButton = { ResultFilterCancelButton(onDismiss) },
    )
}

/**
 * Section screen for search: keyword, vector and conversation index switches, ranking settings,
 * embedding config choice and index rebuild. Values are read from MemoryConfig when the screen
 * composes. The switches and the value dialogs write state, then MemoryConfig, then call
 * syncMemorySettings for the conversation. Choosing an embedding config leads to a rebuild
 * question or an info dialog, and a running rebuild shows a progress dialog that cannot be closed
 * until it ends.
 */
@Composable
fun MemorySearchSectionScreen(
    conversationId: String,
    onBack: () -> Unit = {},
    onManageConfigs: () -> Unit = {},
) {
    val context = LocalContext.current
    val solmeColors = LocalSolmeColors.current
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // ── 开关状态 ──
    var vectorEnabled by remember { mutableStateOf(MemoryConfig.isVectorSearchEnabled(context, conversationId)) }
    // The switches use plain delegates because MemoryContent receives their values and callbacks,
    // not holders.
    var ftsEnabled by remember { mutableStateOf(MemoryConfig.isFtsEnabled(context, conversationId)) }
    var conversationIndexEnabled by remember { mutableStateOf(MemoryConfig.isConversationIndexEnabled(context, conversationId)) }

    // ── 权重 ──
    val vectorWeightState = remember { mutableStateOf(MemoryConfig.getVectorWeight(context, conversationId)) }
    // The ranking values keep both forms: the holders go to MemoryContent, and the delegates serve
    // the dialogs in this function.
    var vectorWeight by vectorWeightState
    val keywordWeightState = remember { mutableStateOf(MemoryConfig.getKeywordWeight(context, conversationId)) }
    var keywordWeight by keywordWeightState

    // ── 分块 ──
    val chunkMaxTokensState = remember { mutableStateOf(MemoryConfig.getChunkMaxTokens(context, conversationId)) }
    var chunkMaxTokens by chunkMaxTokensState
    val chunkOverlapTokensState = remember { mutableStateOf(MemoryConfig.getChunkOverlapTokens(context, conversationId)) }
    var chunkOverlapTokens by chunkOverlapTokensState

    // ── 时间衰减 ──
    val temporalDecayHalfLifeDaysState = remember {
        mutableStateOf(MemoryConfig.getTemporalDecayHalfLifeDays(context, conversationId))
    }
    var temporalDecayHalfLifeDays by temporalDecayHalfLifeDaysState

    // ── 结果过滤 ──
    val maxResultsState = remember { mutableStateOf(MemoryConfig.getMaxResults(context, conversationId)) }
    var maxResults by maxResultsState
    val minScoreState = remember { mutableStateOf(MemoryConfig.getMinScore(context, conversationId)) }
    var minScore by minScoreState

    // ── 对话框 ──
    val showWeightDialogState = remember { mutableStateOf(false) }
    var showWeightDialog by showWeightDialogState
    val showChunkDialogState = remember { mutableStateOf(false) }
    var showChunkDialog by showChunkDialogState
    val showTemporalDecayDialogState = remember { mutableStateOf(false) }
    var showTemporalDecayDialog by showTemporalDecayDialogState
    val showResultFilterDialogState = remember { mutableStateOf(false) }
    var showResultFilterDialog by showResultFilterDialogState

    // ── 嵌入配置选择 ──
    val showEmbeddingConfigDialogState = remember { mutableStateOf(false) }
    var showEmbeddingConfigDialog by showEmbeddingConfigDialogState
    // Written only through onSelect below.
    val selectedEmbeddingConfigIdState = remember { mutableStateOf(MemoryConfig.getEmbeddingConfigId(context, conversationId)) }
    var selectedEmbeddingConfigId by selectedEmbeddingConfigIdState
    // showConfirmDialog asks whether to rebuild, and showInfoDialog shows the info text when no
    // embedding config applies. showSnackbarDialog raises an AlertDialog opened by the picker's
    // confirm button.
    var showConfirmDialog by remember { mutableStateOf(false) }
    var showInfoDialog by remember { mutableStateOf(false) }
    var showSnackbarDialog by remember { mutableStateOf(false) }
    // Non-null while a rebuild runs. startRebuild fills and clears it, and the progress dialog at
    // the end follows it.
    val rebuildProgressState = remember { mutableStateOf<RebuildProgress?>(null) }
    var rebuildProgress by rebuildProgressState

    Scaffold(
        topBar = { memorySearchMethodTitle(onBack) },
        snackbarHost = { memorySearchSnackbar(snackbarHostState) },
        containerColor = solmeColors.pageBg,
    ) { padding ->
        MemoryContent(
            padding = padding,
            vectorEnabled = vectorEnabled,
            conversationIndexEnabled = conversationIndexEnabled,
            ftsEnabled = ftsEnabled,
            selectedEmbeddingConfigId = selectedEmbeddingConfigIdState,
            vectorWeight = vectorWeightState,
            keywordWeight = keywordWeightState,
            chunkMaxTokens = chunkMaxTokensState,
            chunkOverlapTokens = chunkOverlapTokensState,
            temporalDecayHalfLifeDays = temporalDecayHalfLifeDaysState,
            maxResults = maxResultsState,
            minScore = minScoreState,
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
            showWeightDialog = showWeightDialogState,
            showChunkDialog = showChunkDialogState,
            showTemporalDecayDialog = showTemporalDecayDialogState,
            showResultFilterDialog = showResultFilterDialogState,
            showEmbeddingConfigDialog = showEmbeddingConfigDialogState,
            onManageConfigs = onManageConfigs,
        )
    }

    // Confirm writes the state and store for both weights, then syncs once, then closes the
    // dialog.
    if (showWeightDialog) {
        WeightDialog(
            initialVector = vectorWeight,
            initialKeyword = keywordWeight,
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

    // ChunkDialog's second field feeds overlapTokens. An empty field arrives here as 0 and is
    // stored as 0.
    if (showChunkDialog) {
        ChunkDialog(
            chunk = chunkMaxTokens,
            keywordChunk = chunkOverlapTokens,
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

    // The half-life uses the shared number dialog, so an empty field stores 0 days.
    if (showTemporalDecayDialog) {
        NumberInputDialog(
            title = stringResource(R.string.memory_decay_dialog_title),
            initialValue = temporalDecayHalfLifeDays,
            supportingText = stringResource(R.string.memory_decay_dialog_hint),
            onDismiss = { showTemporalDecayDialog = false },
            onConfirm = { value ->
                temporalDecayHalfLifeDays = value
                MemoryConfig.setTemporalDecayHalfLifeDays(context, conversationId, value)
                MemoryConfig.syncMemorySettings(context, conversationId)
                showTemporalDecayDialog = false
            },
        )
    }

    // The result filter's confirm already raised the count to at least 1 before it reaches this
    // handler.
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

    // Selecting a config stores its id and syncs. A coroutine then asks MemoryConfig for the
    // conversation's embedding config: if one is found, the rebuild question follows; if none is
    // found, the info dialog follows. The picker flag is lowered right after the launch, so the
    // picker closes before either dialog appears.
    if (showEmbeddingConfigDialog) {
        EmbeddingConfigSelectDialog(
            configKey = conversationId,
            onDismiss = { showEmbeddingConfigDialog = false },
            onConfirm = {
                showEmbeddingConfigDialog = false
                showSnackbarDialog = true
            },
            onConfigSelected = { configId ->
                selectedEmbeddingConfigId = configId
                MemoryConfig.setEmbeddingConfigId(context, conversationId, configId)
                MemoryConfig.syncMemorySettings(context, conversationId)
                coroutineScope.launch {
                    if (MemoryConfig.getEmbeddingConfigForConversation(context, conversationId) != null) {
                        showConfirmDialog = true
                    } else {
                        showInfoDialog = true
                    }
                }
                showEmbeddingConfigDialog = false
            },
            onConfigManagement = {
                onManageConfigs()
                showEmbeddingConfigDialog = false
            },
        )
    }

    // Raised by the picker's confirm button. Its confirm runs in the screen's scope. Without an
    // embedding config, it posts a snackbar and stays open. With one, it enables vector search in
    // MemoryConfig, syncs, closes itself and starts the rebuild.
    if (showSnackbarDialog) {
        AlertDialog(
            onDismissRequest = { showSnackbarDialog = false },
            confirmButton = {
                MemoryDialogConfirmButton(coroutineScope) {
                    if (MemoryConfig.getEmbeddingConfigForConversation(context, conversationId) == null) {
                        coroutineScope.launch {
                            snackbarHostState.showSnackbar(context.getString(R.string.memory_ai_config_required))
                        }
                        // Returns from the confirm action only, leaving the dialog open so the
                        // user can still cancel.
                        return@MemoryDialogConfirmButton
                    }
                    MemoryConfig.setVectorSearchEnabled(context, conversationId, true)
                    MemoryConfig.syncMemorySettings(context, conversationId)
                    coroutineScope.launch {
                        // Closed before startRebuild, so the progress dialog is the only one on
                        // screen once progress is set.
                        showSnackbarDialog = false
                        startRebuild(coroutineScope, context, conversationId, snackbarHostState, rebuildProgressState)
                    }
                }
            },
            dismissButton = { MemoryDismissButton { showSnackbarDialog = false } },
            title = { Text(stringResource(R.string.snackbar_dialog_title)) },
            text = { Text(stringResource(R.string.snackbar_dialog_msg)) },
        )
    }

    if (showConfirmDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmDialog = false },
            confirmButton = {
                MemoryRebuildConfirmButton(coroutineScope) {
                    // The dialog is closed before the rebuild starts, so only the progress dialog
                    // remains on screen.
                    showConfirmDialog = false
                    startRebuild(coroutineScope, context, conversationId, snackbarHostState, rebuildProgressState)
                }
            },
            dismissButton = { MemoryDismissButton { showConfirmDialog = false } },
            title = { Text(stringResource(R.string.dialog_rebuild_title)) },
            text = { Text(stringResource(R.string.dialog_rebuild_msg)) },
        )
    }

    // Info dialog with a single confirm button that only closes it.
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
    // progress is set. startRebuild clears it once the rebuild is done.
    rebuildProgress?.let { progress ->
        AlertDialog(
            onDismissRequest = { },
            confirmButton = { MemoryWaitButton() },
            dismissButton = { },
            title = { Text(stringResource(R.string.dialog_rebuild_progress)) },
            text = { MemorySearchProgress(progress) },
        )
    }
}

/**
 * Body of the search screen: the keyword, vector and conversation-index switches, and while
 * vector search is on, the embedding and ranking rows, whose taps raise the screen's dialog flags.
 */
@Composable
private fun MemoryContent(
    padding: PaddingValues,
    vectorEnabled: Boolean,
    conversationIndexEnabled: Boolean,
    ftsEnabled: Boolean,
    selectedEmbeddingConfigId: MutableState<String?>,
    vectorWeight: MutableState<Float>,
    keywordWeight: MutableState<Float>,
    chunkMaxTokens: MutableState<Int>,
    chunkOverlapTokens: MutableState<Int>,
    temporalDecayHalfLifeDays: MutableState<Int>,
    maxResults: MutableState<Int>,
    minScore: MutableState<Float>,
    onVectorToggle: (Boolean) -> Unit,
    onIndexToggle: (Boolean) -> Unit,
    onFtsToggle: (Boolean) -> Unit,
    showWeightDialog: MutableState<Boolean>,
    showChunkDialog: MutableState<Boolean>,
    showTemporalDecayDialog: MutableState<Boolean>,
    showResultFilterDialog: MutableState<Boolean>,
    showEmbeddingConfigDialog: MutableState<Boolean>,
    onManageConfigs: () -> Unit,
) {
    // The conversation index switch comes after the vector block and stays visible whether vector
    // search is on or off.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        SettingsSection(title = stringResource(R.string.memory_search_method)) {
            SettingsToggleItem(
                icon = Icons.Default.TextFormat,
                title = stringResource(R.string.memory_fts_keyword_search),
                subtitle = stringResource(if (ftsEnabled) R.string.memory_fts_on else R.string.memory_fts_off),
                checked = ftsEnabled,
                onCheckedChange = onFtsToggle,
            )
            SettingsToggleItem(
                icon = Icons.Default.Search,
                title = stringResource(R.string.memory_enable_vector_search),
                subtitle = stringResource(if (vectorEnabled) R.string.memory_vector_on else R.string.memory_vector_off),
                checked = vectorEnabled,
                onCheckedChange = onVectorToggle,
            )
            // The vector block animates with the switch. The dialogs it opens are composed by the
            // screen, so an open dialog stays up if the block hides.
            AnimatedVisibility(
                visible = vectorEnabled,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut(),
            ) {
                // this is the AnimatedVisibilityScope of the enclosing block.
                SearchSectionContent(
                    context = context,
                    selectedEmbeddingConfigId = selectedEmbeddingConfigId,
                    vectorWeight = vectorWeight,
                    keywordWeight = keywordWeight,
                    chunkSize = chunkMaxTokens,
                    chunkOverlap = chunkOverlapTokens,
                    decayDays = temporalDecayHalfLifeDays,
                    resultLimit = maxResults,
                    minScore = minScore,
                    showEmbeddingPicker = showEmbeddingConfigDialog,
                    showWeightDialog = showWeightDialog,
                    showChunkDialog = showChunkDialog,
                    showDecayDialog = showTemporalDecayDialog,
                    showFilterDialog = showResultFilterDialog,
                    onConfigureEmbedding = onManageConfigs,
                    animatedVisibilityScope = this,
                )
            }
            SettingsToggleItem(
                icon = Icons.Default.Chat,
                title = stringResource(R.string.memory_index_conversation_history),
                subtitle = stringResource(R.string.memory_index_conversation_hint),
                checked = conversationIndexEnabled,
                onCheckedChange = onIndexToggle,
            )
        }
    }
}

/** Confirm button whose action runs in [scope]. */
@Composable
private fun MemoryDialogConfirmButton(scope: CoroutineScope, onClick: suspend () -> Unit) {
    // onClick is a suspend function, so each tap launches a new coroutine to run it. Two quick
    // taps start two runs.
    TextButton(onClick = { scope.launch { onClick() } }) { Text(stringResource(R.string.memory_confirm)) }
}

/** Confirm button of the rebuild question; the rebuild is started from [scope]. */
@Composable
private fun MemoryRebuildConfirmButton(scope: CoroutineScope, onClick: suspend () -> Unit) {
    // Same launch-per-tap behavior as MemoryDialogConfirmButton, with the same label.
    TextButton(onClick = { scope.launch { onClick() } }) { Text(stringResource(R.string.memory_confirm)) }
}

@Composable
private fun MemoryDismissButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(stringResource(R.string.memory_cancel)) }
}

@Composable
private fun MemoryInfoConfirmButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(stringResource(R.string.memory_confirm)) }
}

/** The progress dialog's button: disabled, so the dialog stays until the rebuild ends. */
@Composable
private fun MemoryWaitButton() {
    TextButton(onClick = {}, enabled = false) { Text(stringResource(R.string.memory_confirm)) }
}

@Composable
private fun WeightDialog(
    initialVector: Float,
    initialKeyword: Float,
    onDismiss: () -> Unit,
    onConfirm: (Float, Float) -> Unit
) {
    // Draft values seeded once per opening. The sliders change only these drafts; confirm hands
    // both to onConfirm, and dismiss drops them.
    var vector by remember { mutableStateOf(initialVector) }
    var keyword by remember { mutableStateOf(initialKeyword) }
    // Getters and setters are passed as lambdas, so WeightDialogContent reads the latest draft on
    // every recomposition.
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
        // String.format uses the default locale, so 0.5 can print as 0,50 where a comma is the
        // decimal mark.
        Text(stringResource(R.string.memory_vector_weight_value, String.format("%.2f", getVector())), style = MaterialTheme.typography.bodyMedium)
        // Each slider covers 0 to 1 on its own; moving one does not change the other.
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
    // These local text states shadow the Int parameters. Their initializers still read the
    // parameters, so the fields open with the stored numbers as text, for example 512.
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
    // Two count fields, chunk size above and overlap below. Edits pass through unfiltered to the
    // drafts.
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
            label = stringResource(R.string.memory_overlap_tokens),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun ChunkDialogConfirm(onConfirm: (Int, Int) -> Unit, chunk: String, keywordChunk: String) {
    // Each field is parsed on its own: 512 and an empty field give 512 and 0, and any text that is
    // not a whole number also gives 0.
    TextButton(onClick = { onConfirm(chunk.toIntOrNull() ?: 0, keywordChunk.toIntOrNull() ?: 0) }) { Text(stringResource(R.string.memory_confirm)) }
}

@Composable
private fun ChunkDialogDismiss(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.memory_cancel)) }
}

/** A labelled one-line field for a count, with the number keyboard. */
@Composable
private fun CountOutlinedField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
) {
    // KeyboardType.Number only requests a numeric keyboard. onValueChange passes every edit
    // through unchanged, so the caller's parsing decides what any non-digit text becomes.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

// 辅助数据类,用于组合函数返回值
private data class Quad<A, B, C, D, E>(
    val first: A,
    val second: B,
    val third: C,
    val fourth: D,
    val fifth: E
)

// 辅助数据类，用于报告重建进度
private data class RebuildProgress(
    val phase: String,
    val current: Int,   // 当前进度
    val total: Int      // 总数
)

/**
 * 检测是否有向量数据并决定对话框
 */
suspend fun checkVectorData(
    context: Context,
    conversationId: String,
    showRebuildConfirmDialog: MutableState<Boolean>,
    showNoVectorDataDialog: MutableState<Boolean>
) {
    /**
     * Resolves the workspace on the caller's dispatcher and checks both indexes on IO. It then
     * raises exactly one of the two flags: rebuild confirmation or no data.
     */
    val workspaceDir = resolveWorkspaceDir(context, conversationId)
    val hasAnyVectorData = withContext(Dispatchers.IO) {
        val vectorSearchManager = VectorSearchManager.get(context, workspaceDir, conversationId)
        val conversationIndexer = ConversationIndexer.get(context, workspaceDir, conversationId)
        
        // The || short-circuits: when the memory index reports data, the conversation indexer's
        // check is not called, even though the indexer has already been obtained. Example: no
        // memory data but some conversation data still raises the rebuild flag.
        vectorSearchManager.hasVectorDataPublic() || conversationIndexer.hasVectorDataPublic()
    }
    
    /**
     * The flags are written after withContext returns, back on the caller's dispatcher.
     */
    if (hasAnyVectorData) {
        showRebuildConfirmDialog.value = true
    } else {
        showNoVectorDataDialog.value = true
    }
}

/**
 * 重建向量并返回总 chunk 数
 */
private suspend fun rebuildTotalChunks(
    context: Context,
    workspaceDir: File,
    conversationId: String,
    rebuildState: MutableState<RebuildProgress?>
): Int {
    // 1. 记忆向量
    val vectorSearchManager = VectorSearchManager.get(
        context, workspaceDir, conversationId
    )
    // The memory index is rebuilt first and the conversation index second, one after the other.
    // Each callback replaces the whole RebuildProgress, so the phase label switches when the
    // second rebuild first reports, and its counts then refer to the conversation rebuild. These
    // writes to Compose state come from the IO thread, which snapshot state allows.
    val memoryChunks = vectorSearchManager.rebuildIndex { done, total ->
        rebuildState.value = RebuildProgress(
            context.getString(R.string.memory_rebuild_memory_vectors),
            done,
            total
        )
    }
    // 2. 对话向量
    val conversationIndexer = ConversationIndexer.get(
        context, workspaceDir, conversationId
    )
    // The conversation rebuild reads conversations through a store bound to the same workspace
    // folder.
    val conversationStore = ConversationStore.forWorkspace(context, workspaceDir)
    val conversationChunks = conversationIndexer.rebuildIndex(conversationStore) { done, total ->
        rebuildState.value = RebuildProgress(
            context.getString(R.string.memory_rebuild_conversation_vectors),
            done,
            total
        )
    }
    // Returns the sum of both counts, so 40 memory chunks and 60 conversation chunks give 100.
    return memoryChunks + conversationChunks
}

// ═══════════════════════════════════════════════════════════════════════════════
// Navigation
// ═══════════════════════════════════════════════════════════════════════════════

/** Route of the memory settings hub; its argument is the conversation id. */
const val MEMORY_SETTINGS_ROUTE = "memory_settings/{conversationId}"

/** The hub's route for one conversation, e.g. from the chat or the TA profile. */
fun memorySettingsRoute(conversationId: String): String = "memory_settings/" + Uri.encode(conversationId)

/**
 * The hub and its six section screens, each on a route under the hub's with the same conversation
 * id. The hub's callbacks open, in order: trimming, flush, deep dream, prompts, diary and search;
 * the search screen's config management opens the embedding config list.
 */
fun NavGraphBuilder.memorySettingsGraph(navController: NavController) {
    // Every destination declares the same string argument, so each section route reads
    // conversationId from the hub's path prefix.
    val arguments = listOf(navArgument("conversationId") { type = NavType.StringType })
    // Back pops one entry on every screen, returning a section to the hub and the hub to the
    // screen that opened it.
    val onBack: () -> Unit = { navController.popBackStack() }
    // Section routes are the encoded hub route plus a slash and the section name, matching the
    // patterns registered below. An id such as a/b is encoded to a%2Fb and stays within one path
    // segment.
    fun open(conversationId: String, section: String) {
        navController.navigate(memorySettingsRoute(conversationId) + "/" + section)
    }
    // A missing argument becomes an empty string through orEmpty.
    composable(MEMORY_SETTINGS_ROUTE, arguments = arguments) { entry ->
        val conversationId = entry.arguments?.getString("conversationId").orEmpty()
        // The section each callback opens is fixed here, not by the callback's name. Changing a
        // row's target means changing the section string on that callback's line.
        MemorySettingsScreen(
            conversationId = conversationId,
            onBack = onBack,
            onNavigateToScrollback = { open(conversationId, "context") },
            onNavigateToPromptEditor = { open(conversationId, "flush") },
            onNavigateToDailyLogs = { open(conversationId, "dream") },
            onOpenFtsSearch = { open(conversationId, "prompts") },
            onOpenVectorSearch = { open(conversationId, "diary") },
            onOpenConversationIndexSettings = { open(conversationId, "search") },
        )
    }
    composable("$MEMORY_SETTINGS_ROUTE/context", arguments = arguments) { entry ->
        MemoryContextSectionScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack)
    }
    composable("$MEMORY_SETTINGS_ROUTE/flush", arguments = arguments) { entry ->
        MemoryFlushSectionScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack)
    }
    composable("$MEMORY_SETTINGS_ROUTE/dream", arguments = arguments) { entry ->
        MemoryDreamSectionScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack)
    }
    composable("$MEMORY_SETTINGS_ROUTE/prompts", arguments = arguments) { entry ->
        MemoryPromptsSectionScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack)
    }
    composable("$MEMORY_SETTINGS_ROUTE/diary", arguments = arguments) { entry ->
        MemoryDiarySectionScreen(entry.arguments?.getString("conversationId").orEmpty(), onBack)
    }
    // Config management navigates to the embedding_configs route, which sits outside the memory
    // settings routes.
    composable("$MEMORY_SETTINGS_ROUTE/search", arguments = arguments) { entry ->
        MemorySearchSectionScreen(
            entry.arguments?.getString("conversationId").orEmpty(),
            onBack,
            onManageConfigs = { navController.navigate("embedding_configs") }
        )
    }
}
