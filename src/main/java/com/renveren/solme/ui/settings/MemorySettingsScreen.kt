package com.renveren.solme.ui.settings

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.ui.theme.LocalSolmeColors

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
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val colors = LocalSolmeColors.current
    // Tied to this composition, so coroutines launched from the content are cancelled when the
    // screen leaves.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Read synchronously so the first frame already shows the stored values. These are not keyed
    // on conversationId; the resume reload keeps them current.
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

    // Keyed on both values, so a new owner or conversation removes the old observer before adding
    // a new one. An observer added while the lifecycle is already resumed gets onResume at once,
    // which reloads the states for the new conversationId.
    DisposableEffect(lifecycleOwner, conversationId) {
        // Reload the stored settings whenever the screen resumes.
        val observer = object : DefaultLifecycleObserver {
            // Picks up values stored while another screen was on top, such as after returning from
            // one of the navigation targets. Each field is read again on every resume, even if it
            // did not change.
            override fun onResume(owner: LifecycleOwner) {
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
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without removal, the lifecycle would keep calling into states from a composition that
        // has left the screen.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The content receives the MutableState holders themselves, not their values, so it can write
    // changes back into this screen's state.
    Scaffold(
        topBar = {
            memorySettingsScreenLambda52(onAction = onBack)
        },
        snackbarHost = { memorySettingsScreenLambda53(snackbarHostState = snackbarHostState) },
        containerColor = colors.pageBg,
    ) { paddingValues ->
        memorySettingsScreenLambda65(context, conversationId, coroutineScope, memoryEnabled, snackbarHostState, onNavigateToScrollback, onNavigateToPromptEditor, onNavigateToDailyLogs, maxContextTurns, maxContextTokens, flushCheckIntervalSeconds, deepDreamEnabled, onOpenFtsSearch, onOpenVectorSearch, onOpenConversationIndexSettings, useCustomPrompts, diaryEnabled, diaryTriggerThresholdMin, ftsEnabled, vectorSearchEnabled, conversationIndexEnabled, paddingValues)
    }
}
