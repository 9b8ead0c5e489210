package com.renveren.solme.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig

// ── Deep Dream 子屏幕 ──────────────────────────────────────────────────────────

@Composable
fun MemoryDreamSectionScreen(
    conversationId: String,
    onBack: () -> Unit = {}
) {
    // Settings are stored per conversation, so every read and write passes conversationId. Each
    // value is read from MemoryConfig once, when the screen enters composition.
    val context = LocalContext.current
    var deepDreamEnabled by remember { mutableStateOf(MemoryConfig.isDeepDreamEnabled(context, conversationId)) }
    var lookbackDays by remember { mutableStateOf(MemoryConfig.getDeepDreamLookbackDays(context, conversationId)) }
    var memoryMdMaxLength by remember { mutableStateOf(MemoryConfig.getMemoryMdMaxLength(context, conversationId)) }
    var proactiveInDistillation by remember { mutableStateOf(MemoryConfig.isProactiveInDistillation(context, conversationId)) }

    // These flags only control whether a dialog is shown. Closing a dialog never changes the
    // stored setting.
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

            // Turning Deep Dream off only hides these two items. The stored lookback and
            // max-length values stay as they were and show again when it is turned back on.
            AnimatedVisibility(
                visible = deepDreamEnabled,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // A value of 0 or below shows the "all" text instead of a day count. For example,
                // 7 is shown as the formatted 7-day text and 0 as all history.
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

            // This toggle is outside AnimatedVisibility, so it stays visible and can be changed
            // even while Deep Dream is off.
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

    // The dialogs sit outside the sub-screen content. Confirm passes the entered number straight
    // to state and storage, with no range check here, and then closes the dialog.
    if (showLookbackDialog) {
        NumberInputDialog(
            title = stringResource(R.string.memory_lookback_days_dialog_title),
            value = lookbackDays,
            hint = stringResource(R.string.memory_lookback_days_dialog_hint),
            onDismiss = { showLookbackDialog = false },
            onConfirm = {
                lookbackDays = it
                MemoryConfig.setDeepDreamLookbackDays(context, conversationId, it)
                showLookbackDialog = false
            }
        )
    }

    // The confirmed number is shown as-is in the max-length subtitle.
    if (showMaxLengthDialog) {
        NumberInputDialog(
            title = stringResource(R.string.memory_md_max_length_dialog_title),
            value = memoryMdMaxLength,
            hint = stringResource(R.string.memory_md_max_length_dialog_hint),
            onDismiss = { showMaxLengthDialog = false },
            onConfirm = {
                memoryMdMaxLength = it
                MemoryConfig.setMemoryMdMaxLength(context, conversationId, it)
                showMaxLengthDialog = false
            }
        )
    }
}
