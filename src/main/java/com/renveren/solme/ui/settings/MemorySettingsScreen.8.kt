package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig

// Diary section of the memory settings: enable toggle, and while enabled the
// trigger interval and the diary system prompt entries.
@Composable
fun MemoryDiarySectionContent(
    context: Context,
    characterName: String,
    diaryEnabled: MutableState<Boolean>,
    diaryTriggerThreshold: MutableState<Int>,
    showIntervalDialog: MutableState<Boolean>,
    selectedPromptKey: MutableState<String>,
    showPromptDialog: MutableState<Boolean>
) {
    SettingsSection(stringResource(R.string.diary_title)) {
        SettingsToggleItem(
            icon = Icons.Default.Edit,
            title = stringResource(R.string.memory_diary_enable),
            subtitle = if (diaryEnabled.value) {
                // The current interval in minutes fills the format argument, so the subtitle
                // follows changes made in the interval dialog.
                stringResource(R.string.memory_diary_auto_write, diaryTriggerThreshold.value)
            } else {
                stringResource(R.string.memory_diary_auto_write_off)
            },
            checked = diaryEnabled.value,
            onCheckedChange = { value: Boolean ->
                diaryEnabled.value = value
                MemoryConfig.setDiaryEnabled(context, characterName, value)
            }
        )
        // The interval and prompt rows exist only while the diary is enabled. Turning it off hides
        // them but leaves diaryTriggerThreshold as it was, so the old interval comes back on
        // re-enable.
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
                // The subtitle is a fixed label, not the prompt text. The click records
                // "diary_system" as the selected key before showing the prompt dialog.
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
 * This only hides the dialog and saves nothing.
 */
fun closeIntervalDialog(state: MutableState<Boolean>) {
    state.value = false
}

// Stores the chosen interval in the state and in MemoryConfig, then closes the dialog.
fun confirmDiaryInterval(context: Context, characterName: String, diaryTriggerThreshold: MutableState<Int>, showIntervalDialog: MutableState<Boolean>, minutes: Int) {
    diaryTriggerThreshold.value = minutes
    // The minutes value is stored unchanged, both in state and in MemoryConfig for this character.
    MemoryConfig.setDiaryTriggerThresholdMin(context, characterName, minutes)
    showIntervalDialog.value = false
}

fun closePromptDialog(state: MutableState<Boolean>) {
    state.value = false
}
