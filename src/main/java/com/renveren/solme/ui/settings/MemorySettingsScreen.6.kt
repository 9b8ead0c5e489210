package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Timelapse
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig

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
    SettingsItem(
        icon = Icons.Filled.Schedule,
        title = stringResource(R.string.memory_flush_interval),
        summary = formatInterval(context, intervalSecondsState.value),
        onClick = { intervalPickerVisible.value = true },
    )
    SettingsItem(
        icon = Icons.Filled.Timelapse,
        title = stringResource(R.string.memory_daily_flush_batch),
        summary = if (batchMinutesState.value <= 0) {
            stringResource(R.string.memory_daily_flush_batch_off)
        } else {
            // A positive value is passed as the argument of the summary string, e.g. 30 shows
            // thirty minutes.
            stringResource(R.string.memory_daily_flush_batch_summary, batchMinutesState.value)
        },
        onClick = { batchPickerVisible.value = true },
    )
    // The lambda is kept across recompositions and rebuilt only when the context or conversation
    // changes, so each toggle writes to the current conversation's config.
    val flushOnTrim = remember(context, conversationId) {
        { enabled: Boolean ->
            flushOnTrimState.value = enabled
            MemoryConfig.setFlushOnTrim(context, conversationId, enabled)
        }
    }
    SettingsToggleItem(
        icon = Icons.Filled.ContentCut,
        title = stringResource(R.string.memory_flush_on_trim),
        summary = stringResource(R.string.memory_flush_on_trim_hint),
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
        summary = stringResource(R.string.memory_flush_on_switch_hint),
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
        summary = stringResource(R.string.memory_flush_on_background_hint),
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
        summary = stringResource(R.string.memory_flush_on_exit_hint),
        checked = flushOnExitState.value,
        onCheckedChange = flushOnExit,
    )
}

/**
 * Closing without a choice leaves the stored interval as it was.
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
    // The picker gives seconds as Int, but the state and config hold Long, so it is widened
    // without change: 300 becomes 300L.
    val value = seconds.toLong()
    intervalSecondsState.value = value
    // The state is updated before saving, so the summary shows the new interval even while the
    // save runs.
    MemoryConfig.setFlushCheckIntervalSeconds(context, conversationId, value)
    // The picker closes only after both the state and the config hold the new value.
    intervalPickerVisible.value = false
}

/**
 * Closing without a choice leaves the stored batch minutes as they were.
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
    batchMinutesState.value = minutes
    // The value is saved as chosen, so a zero from the picker is stored and the batch shows as
    // off.
    MemoryConfig.setDailyFlushBatchMinutes(context, conversationId, minutes)
    batchPickerVisible.value = false
}
