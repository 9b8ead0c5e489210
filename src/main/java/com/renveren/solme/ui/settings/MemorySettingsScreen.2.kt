/*
 * A Compose screen that shows and edits one character's memory settings, all of them read from and
 * written to MemoryConfig under the given characterId. Each setting is mirrored in a local Compose
 * state variable. Every toggle and slider updates its variable first, so the UI redraws, and then
 * persists the new value at once; there is no save step. A lifecycle observer re-reads every
 * setting on resume, so values changed elsewhere appear when the user comes back. The master
 * switch hides or shows all other controls, and three buttons navigate to the inquire screen or
 * run dream operations, reporting results in a snackbar.
 */
package com.renveren.solme.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DataUsage
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Renders the memory settings for characterId; characterName is accepted but not read here, and
 * when onNavigateToInquire is null the inquire button is still shown but its click does nothing.
 */
@Composable
fun MemorySettingsScreen(
    characterId: String,
    characterName: String,
    onBack: () -> Unit,
    onNavigateToInquire: (() -> Unit)? = null
) {
    // The Context is kept in a local because callbacks such as onToggle and the coroutines are not
    // composable, so they cannot call stringResource and use context.getString instead;
    // MemoryConfig also needs it for every read and write.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, which
    // also cancels any snackbar still waiting to show.
    val scope = rememberCoroutineScope()
    // Held in remember so the snackbar queue survives recomposition; without it each recomposition
    // would create a fresh host and drop pending messages.
    val snackbarHostState = remember { SnackbarHostState() }

    // ── MEMORY MASTER SWITCH ───────────────────────────────────────────────
    var memoryEnabled by remember { mutableStateOf(MemoryConfig.isMemoryEnabled(context, characterId)) }

    // ── CONTEXT WINDOW ─────────────────────────────────────────────────────
    var maxContextTurns by remember { mutableStateOf(MemoryConfig.getMaxContextTurns(context, characterId)) }
    // Each remember block reads MemoryConfig only on first composition, so later changes made
    // outside this screen reach these variables only through the ON_RESUME reload below.
    var maxContextTokens by remember { mutableStateOf(MemoryConfig.getMaxContextTokens(context, characterId)) }
    var flushCheckInterval by remember { mutableStateOf(MemoryConfig.getFlushCheckIntervalSeconds(context, characterId)) }

    // ── DEEP DREAM ─────────────────────────────────────────────────────────
    var deepDreamEnabled by remember { mutableStateOf(MemoryConfig.isDeepDreamEnabled(context, characterId)) }

    // ── LLM PROMPTS ────────────────────────────────────────────────────────
    var customPrompts by remember { mutableStateOf(MemoryConfig.isUseCustomPrompts(context, characterId)) }

    // ── DIARY ───────────────────────────────────────────────────────────────
    var diaryEnabled by remember { mutableStateOf(MemoryConfig.isDiaryEnabled(context, characterId)) }
    var diaryThreshold by remember { mutableStateOf(MemoryConfig.getDiaryTriggerThresholdMin(context, characterId)) }

    // ── FTS / VECTOR / CONVERSATION SEARCH ─────────────────────────────────
    var ftsEnabled by remember { mutableStateOf(MemoryConfig.isFtsEnabled(context, characterId)) }
    var vectorEnabled by remember { mutableStateOf(MemoryConfig.isVectorSearchEnabled(context, characterId)) }
    var conversationIndexEnabled by remember { mutableStateOf(MemoryConfig.isConversationIndexEnabled(context, characterId)) }



    // Reload every setting from MemoryConfig whenever this screen resumes.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so if the owner changes, the old observer is removed in onDispose
    // and a new one is registered on the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        // When added to a lifecycle that is already resumed, a LifecycleEventObserver is replayed
        // up to the current state and receives ON_RESUME immediately, so this reload also runs
        // once right after the first composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Every state variable declared above is reassigned here; a new setting needs both
                // a remember line and a matching line in this block, or it will show stale values
                // after returning to the screen.
                memoryEnabled = MemoryConfig.isMemoryEnabled(context, characterId)
                maxContextTurns = MemoryConfig.getMaxContextTurns(context, characterId)
                maxContextTokens = MemoryConfig.getMaxContextTokens(context, characterId)
                flushCheckInterval = MemoryConfig.getFlushCheckIntervalSeconds(context, characterId)
                deepDreamEnabled = MemoryConfig.isDeepDreamEnabled(context, characterId)
                customPrompts = MemoryConfig.isUseCustomPrompts(context, characterId)
                diaryEnabled = MemoryConfig.isDiaryEnabled(context, characterId)
                diaryThreshold = MemoryConfig.getDiaryTriggerThresholdMin(context, characterId)
                ftsEnabled = MemoryConfig.isFtsEnabled(context, characterId)
                vectorEnabled = MemoryConfig.isVectorSearchEnabled(context, characterId)
                conversationIndexEnabled = MemoryConfig.isConversationIndexEnabled(context, characterId)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from writing into state that belongs to a
        // composition that no longer exists.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The Scaffold supplies innerPadding that accounts for the top bar, and hosts the snackbar
    // used by the toggle and buttons below.
    Scaffold(
        topBar = {
            SettingsSubTopBar(stringResource(R.string.memory_system), onBack)
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ── MASTER TOGGLE ─────────────────────────────────────────────
            SettingsSection(title = stringResource(R.string.memory_master_switch)) {
                // The order matters: local state is set first so the switch and the
                // AnimatedVisibility block react immediately, then the value is persisted, then
                // the message is shown in a coroutine because showSnackbar suspends.
                SettingsToggleItem(
                    icon = Icons.Default.Psychology,
                    title = stringResource(R.string.memory_enable),
                    description = stringResource(if (memoryEnabled) R.string.memory_enable_on else R.string.memory_enable_off),
                    isEnabled = memoryEnabled,
                    onToggle = { enabled ->
                        memoryEnabled = enabled
                        MemoryConfig.setMemoryEnabled(context, characterId, enabled)
                        scope.launch {
                            // showSnackbar suspends until the message is dismissed or times out,
                            // and further calls wait behind it, so rapid toggling queues one
                            // message per toggle.
                            snackbarHostState.showSnackbar(
                                if (enabled) context.getString(R.string.memory_enabled_snackbar)
                                else context.getString(R.string.memory_disabled_snackbar)
                            )
                        }
                    }
                )
            }

            // ── CONTENT GATED BY MASTER SWITCH ──────────────────────────────
            AnimatedVisibility(
                visible = memoryEnabled,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // This column is removed from composition after the exit animation when
                // memoryEnabled is false; the settings it edits stay stored in MemoryConfig
                // unchanged.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // ── MEMORY BUTTONS ──────────────────────────────────────────
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp)
                            .padding(top = 4.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Calls the optional callback with a safe call, so a null
                        // onNavigateToInquire makes this click a no-op.
                        OutlinedButton(
                            modifier = Modifier.padding(horizontal = 4.dp),
                            onClick = { onNavigateToInquire?.invoke() }
                        ) {
                            Icon(
                                Icons.Default.Psychology,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.memory_inquire_button))
                        }

                        OutlinedButton(
                            modifier = Modifier.padding(horizontal = 4.dp),
                            onClick = {
                                scope.launch {
                                    // Any Exception from getInstance or from deepSleep leads to
                                    // the not-ready message; the success message is shown only
                                    // after deepSleep returns without throwing.
                                    try {
                                        // This button does not check deepDreamEnabled; it calls
                                        // deepSleep for the character whatever that toggle is set
                                        // to.
                                        com.renveren.solme.engine.ChatMemoryManagerProvider.getInstance(context)
                                            .deepSleep(characterId)
                                        snackbarHostState.showSnackbar(context.getString(R.string.memory_deep_dream_triggered_snackbar))
                                    } catch (_: Exception) {
                                        snackbarHostState.showSnackbar(context.getString(R.string.memory_not_ready_snackbar))
                                    }
                                }
                            }
                        ) {
                            Icon(
                                Icons.Default.AutoAwesome,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.memory_deep_dream))
                        }

                        OutlinedButton(
                            modifier = Modifier.padding(horizontal = 4.dp),
                            onClick = {
                                scope.launch {
                                    // Same pattern as the deep dream button, but calling dream;
                                    // failure in obtaining the manager or in the call both end in
                                    // the not-ready message.
                                    try {
                                        com.renveren.solme.engine.ChatMemoryManagerProvider.getInstance(context)
                                            .dream(characterId)
                                        snackbarHostState.showSnackbar(context.getString(R.string.memory_dream_triggered_snackbar))
                                    } catch (_: Exception) {
                                        snackbarHostState.showSnackbar(context.getString(R.string.memory_not_ready_snackbar))
                                    }
                                }
                            }
                        ) {
                            Icon(
                                Icons.Default.Bedtime,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp)
                            )
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.memory_dream_nap))
                        }
                    }

                    // ── CONTEXT WINDOW ──────────────────────────────────────
                    SettingsSection(title = stringResource(R.string.memory_context_window)) {
                        // steps = 22 gives 22 stops between the ends, so 23 intervals of (120 - 5)
                        // / 23 = 5 seconds: positions 5, 10, 15 … 120. The float is converted with
                        // toLong, which truncates, and the converted value is both shown and
                        // stored.
                        SettingsSliderItem(
                            icon = Icons.Default.Timer,
                            title = stringResource(R.string.memory_flush_check_interval),
                            description = context.getString(R.string.memory_flush_check_interval_desc, flushCheckInterval),
                            value = flushCheckInterval.toFloat(),
                            valueRange = 5f..120f,
                            steps = 22,
                            onValueChange = { v ->
                                flushCheckInterval = v.toLong()
                                MemoryConfig.setFlushCheckIntervalSeconds(context, characterId, v.toLong())
                            }
                        )
                        // steps = 18 gives 19 intervals of (100 - 5) / 19 = 5, so the allowed turn
                        // counts are 5, 10 … 100; toInt truncates the float before it is stored.
                        SettingsSliderItem(
                            icon = Icons.Default.FormatQuote,
                            title = stringResource(R.string.memory_max_context_turns),
                            description = context.getString(R.string.memory_max_context_turns_desc, maxContextTurns),
                            value = maxContextTurns.toFloat(),
                            valueRange = 5f..100f,
                            steps = 18,
                            onValueChange = { v ->
                                maxContextTurns = v.toInt()
                                MemoryConfig.setMaxContextTurns(context, characterId, v.toInt())
                            }
                        )
                        // steps = 62 gives 63 intervals of (32000 - 500) / 63 = 500 tokens. The
                        // callback snaps again to the nearest 500 and clamps to 500..32000, so a
                        // drifting float still stores a clean value: 1249.7 / 500 = 2.499 rounds
                        // to 2, giving 1000; 1250 / 500 = 2.5 rounds up to 3, giving 1500. Unlike
                        // the other sliders, the stored value is the clamped local state, not v.
                        SettingsSliderItem(
                            icon = Icons.Default.DataUsage,
                            title = stringResource(R.string.memory_max_context_tokens),
                            description = context.getString(R.string.memory_max_context_tokens_desc, maxContextTokens),
                            value = maxContextTokens.toFloat(),
                            valueRange = 500f..32000f,
                            steps = 62,
                            onValueChange = { v ->
                                val rounded = ((v / 500f).roundToInt() * 500)
                                maxContextTokens = rounded.coerceIn(500, 32000)
                                MemoryConfig.setMaxContextTokens(context, characterId, maxContextTokens)
                            }
                        )
                    }
                                        // ── DEEP DREAM ──────────────────────────────────────────
                    SettingsSection(title = stringResource(R.string.memory_deep_dream)) {
                        // Only stores the flag; nothing on this screen reads deepDreamEnabled
                        // apart from this switch.
                        SettingsToggleItem(
                            icon = Icons.Default.AutoAwesome,
                            title = stringResource(R.string.memory_dream_enable),
                            description = stringResource(R.string.memory_dream_enable_desc),
                            isEnabled = deepDreamEnabled,
                            onToggle = { v ->
                                deepDreamEnabled = v
                                MemoryConfig.setDeepDreamEnabled(context, characterId, v)
                            }
                        )
                    }

                    // ── LLM PROMPTS ─────────────────────────────────────────
                    SettingsSection(title = stringResource(R.string.memory_llm_prompts)) {
                        // Stores whether custom prompts are used; the prompt items below are shown
                        // whatever this flag is set to.
                        SettingsToggleItem(
                            icon = Icons.Default.Edit,
                            title = stringResource(R.string.memory_use_custom_prompts),
                            description = stringResource(R.string.memory_use_custom_prompts_desc),
                            isEnabled = customPrompts,
                            onToggle = { v ->
                                customPrompts = v
                                MemoryConfig.setUseCustomPrompts(context, characterId, v)
                            }
                        )
                        // Shown with an empty description and no click handler passed, so it
                        // relies entirely on the defaults of SettingsClickableItem.
                        SettingsClickableItem(
                            icon = Icons.Default.Description,
                            title = stringResource(R.string.memory_stage1_prompt),
                            description = ""
                        )
                    }

                    SettingsClickableItem(
                        icon = Icons.Default.Description,
                        title = stringResource(R.string.memory_stage2_prompt),
                        description = ""
                    )
                    SettingsClickableItem(
                        icon = Icons.Default.Description,
                        title = stringResource(R.string.memory_journalist_prompt),
                        description = ""
                    )

                    // ── DIARY ───────────────────────────────────────────────
                    SettingsSection(title = stringResource(R.string.memory_diary)) {
                        // Turning the diary off does not hide or disable the threshold slider
                        // below; both are stored independently.
                        SettingsToggleItem(
                            icon = Icons.Default.CalendarMonth,
                            title = stringResource(R.string.memory_diary_enable),
                            description = stringResource(R.string.memory_diary_enable_desc),
                            isEnabled = diaryEnabled,
                            onToggle = { v ->
                                diaryEnabled = v
                                MemoryConfig.setDiaryEnabled(context, characterId, v)
                            }
                        )
                        // steps = 18 gives 19 intervals of (480 - 5) / 19 = 25, so the positions
                        // are 5, 30, 55 … 480, not round numbers; toInt truncates the float before
                        // it is stored.
                        SettingsSliderItem(
                            icon = Icons.Default.Timer,
                            title = stringResource(R.string.memory_diary_threshold),
                            description = context.getString(R.string.memory_diary_threshold_desc, diaryThreshold),
                            value = diaryThreshold.toFloat(),
                            valueRange = 5f..480f,
                            steps = 18,
                            onValueChange = { v ->
                                diaryThreshold = v.toInt()
                                MemoryConfig.setDiaryTriggerThresholdMin(context, characterId, v.toInt())
                            }
                        )
                    }

                    // ── SEARCH ──────────────────────────────────────────────
                    SettingsSection(title = stringResource(R.string.memory_fts_enable)) {
                        // The three search toggles in this section are stored independently, and
                        // nothing here stops all of them from being off at once.
                        SettingsToggleItem(
                            icon = Icons.Default.Search,
                            title = stringResource(R.string.memory_fts_enable_title),
                            description = stringResource(R.string.memory_fts_enable_desc),
                            isEnabled = ftsEnabled,
                            onToggle = { v ->
                                ftsEnabled = v
                                MemoryConfig.setFtsEnabled(context, characterId, v)
                            }
                        )
                        // Shares the Search icon with the full-text toggle above; only the title
                        // and description tell them apart.
                        SettingsToggleItem(
                            icon = Icons.Default.Search,
                            title = stringResource(R.string.memory_vector_enable),
                            description = stringResource(R.string.memory_vector_enable_desc),
                            isEnabled = vectorEnabled,
                            onToggle = { v ->
                                vectorEnabled = v
                                MemoryConfig.setVectorSearchEnabled(context, characterId, v)
                            }
                        )
                        // Each change is written straight to MemoryConfig, like the two toggles
                        // above, and is reloaded on the next resume along with the rest.
                        SettingsToggleItem(
                            icon = Icons.Default.Chat,
                            title = stringResource(R.string.memory_conversation_index),
                            description = stringResource(R.string.memory_conversation_index_desc),
                            isEnabled = conversationIndexEnabled,
                            onToggle = { v ->
                                conversationIndexEnabled = v
                                MemoryConfig.setConversationIndexEnabled(context, characterId, v)
                            }
                        )
                    }
                }
            }
        }
    }
}
