/*
 * Builds two Compose settings surfaces for one conversation's memory behaviour. The first is a
 * screen of toggles and preset pickers for the deep-dream pass. The second is a full-screen editor
 * for a custom distillation prompt. Each control reads its starting value from MemoryConfig once,
 * holds it in remembered state, and writes each change straight back to MemoryConfig under the
 * same conversationId, so the shown value and the stored one move together. The preset dialogs
 * open when a list item sets a boolean flag, and each choice or cancel clears that flag.
 */
package com.renveren.solme.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.TextSnippet
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.DistillationPromptBuilder
import com.renveren.solme.data.local.memory.MemoryConfig

/** Deep Dream section — enabled toggle, lookback window, memory-md length and proactive distillation. */
@Composable
fun MemoryDreamSectionScreen(conversationId: String, onBack: () -> Unit = {}) {
    // This one context serves every MemoryConfig read and write on this screen, always paired with
    // conversationId.
    val context = LocalContext.current
    // Each initial value is read only at first composition. Later changes come from the handlers
    // below, which update this state and persist the value in the same step.
    var enabled by remember { mutableStateOf(MemoryConfig.isDeepDreamEnabled(context, conversationId)) }
    var proactiveEnabled by remember { mutableStateOf(MemoryConfig.isProactiveInDistillation(context, conversationId)) }
    var lookbackDays by remember { mutableStateOf(MemoryConfig.getDeepDreamLookbackDays(context, conversationId)) }
    // These flags drive the two dialogs declared after MemorySubScreen. A true flag makes its
    // dialog composed, and a false flag removes it.
    var showLookbackEditor by remember { mutableStateOf(false) }
    var mdMaxLength by remember { mutableStateOf(MemoryConfig.getMemoryMdMaxLength(context, conversationId)) }
    var showMaxLengthEditor by remember { mutableStateOf(false) }

    MemorySubScreen(
        title = stringResource(R.string.memory_dream_section),
        onBack = onBack,
    ) {
        SettingsSection(title = stringResource(R.string.memory_dream_section)) {
            SettingsToggleItem(
                icon = Icons.Default.PlayCircle,
                title = stringResource(R.string.memory_deep_dream),
                subtitle = if (enabled) stringResource(R.string.memory_deep_dream_on)
                    else stringResource(R.string.memory_deep_dream_off),
                checked = enabled,
                onCheckedChange = {
                    enabled = it
                    MemoryConfig.setDeepDreamEnabled(context, conversationId, it)
                },
            )
            // Lookback and length items are hidden while deep dream is off. Hiding them writes
            // nothing, so their stored values survive toggling off and on.
            AnimatedVisibility(visible = enabled) {
                Column {
                    SettingsItem(
                        icon = Icons.Default.CalendarMonth,
                        title = stringResource(R.string.memory_lookback_days),
                        subtitle = stringResource(R.string.memory_lookback_days_hint, lookbackDays),
                        onClick = { showLookbackEditor = true },
                    )
                    SettingsItem(
                        icon = Icons.Default.TextSnippet,
                        title = stringResource(R.string.memory_md_max_length),
                        subtitle = stringResource(R.string.memory_md_max_length_hint, mdMaxLength),
                        onClick = { showMaxLengthEditor = true },
                    )
                }
            }
            // The proactive toggle sits outside AnimatedVisibility, so it stays visible and
            // editable even when deep dream is disabled.
            SettingsToggleItem(
                icon = Icons.Default.RecordVoiceOver,
                title = stringResource(R.string.memory_proactive_in_distillation),
                subtitle = stringResource(R.string.memory_proactive_in_distillation_hint),
                checked = proactiveEnabled,
                onCheckedChange = {
                    proactiveEnabled = it
                    MemoryConfig.setProactiveInDistillation(context, conversationId, it)
                },
            )
        }
    }

    // Lookback days editor — 6 presets stacked vertically.
    if (showLookbackEditor) {
        // Lookback can only be set to one of these six day counts from here. There is no free-form
        // entry, and the current value is not marked in the list.
        val options = listOf(30, 60, 90, 180, 365, 730)
        AlertDialog(
            onDismissRequest = { showLookbackEditor = false },
            title = { Text(stringResource(R.string.memory_lookback_days)) },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // Each choice sets the local state first so the subtitle recomposes with the
                    // new hint. It then persists the value and closes the dialog, so a single tap
                    // both saves and dismisses.
                    options.forEach { days ->
                        TextButton(
                            onClick = {
                                lookbackDays = days
                                MemoryConfig.setDeepDreamLookbackDays(context, conversationId, days)
                                showLookbackEditor = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The label is the raw number with a "d" suffix. For example, 180 is
                            // shown as "180d".
                            Text("${days}d", maxLines = 1)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showLookbackEditor = false }) {
                    // Cancel only clears the flag. Neither the state nor MemoryConfig is touched,
                    // so the previous lookback stays in effect.
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }

    // memory-md max length editor — 5 presets stacked vertically.
    if (showMaxLengthEditor) {
        // These values are passed to setMemoryMdMaxLength unchanged. Like the lookback presets,
        // they are the only lengths this dialog can store.
        val options = listOf(1000, 2000, 5000, 10000, 20000)
        AlertDialog(
            onDismissRequest = { showMaxLengthEditor = false },
            title = { Text(stringResource(R.string.memory_md_max_length)) },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    options.forEach { len ->
                        TextButton(
                            onClick = {
                                mdMaxLength = len
                                MemoryConfig.setMemoryMdMaxLength(context, conversationId, len)
                                showMaxLengthEditor = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The number is shown without units. For example, 10000 is shown as
                            // "10000".
                            Text("${len}", maxLines = 1)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showMaxLengthEditor = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
        )
    }
}

/**
 * A full-screen editor for the conversation's custom distillation prompt. Leaving by back press,
 * outside tap or the close icon saves the current text. OK saves and stays open with a status
 * line. Reset restores a built default and removes the stored override.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PromptEditorDialog(conversationId: String, initialText: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Seeded from initialText only once. A different initialText passed while the dialog stays
    // composed is ignored.
    var editedText by remember { mutableStateOf(initialText) }
    // A null value hides the status row. It is set after save or reset and cleared by the next
    // keystroke, so the status never outlives an unsaved edit.
    var saveMessage by remember { mutableStateOf<String?>(null) }

    // Dismissal saves before closing, so edits are kept even when the user never presses OK.
    Dialog(
        onDismissRequest = {
            // Save on dismiss
            MemoryConfig.saveCustomDistillationPrompt(context, conversationId, editedText)
            onClose()
        },
        properties = androidx.compose.ui.window.DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // usePlatformDefaultWidth is false, so this Box can fill the whole window.
        // systemBarsPadding then keeps the content clear of the status and navigation bars.
        Box(modifier = Modifier.fillMaxSize().systemBarsPadding()) {
            Column(
                modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface),
            ) {
                // Top bar — title + close button
                TopAppBar(
                    title = { Text(stringResource(R.string.memory_prompt_edit_title)) },
                    navigationIcon = {
                        IconButton(onClick = {
                            MemoryConfig.saveCustomDistillationPrompt(context, conversationId, editedText)
                            onClose()
                        }) {
                            // The close icon follows the same save-then-close path as
                            // onDismissRequest, so every exit route persists editedText.
                            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.memory_prompt_edit_close))
                        }
                    },
                )

                // Save status indicator
                if (saveMessage != null) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                    ) {
                        // saveMessage was just checked for null, and !! reads the state again to
                        // get a non-null String for Text.
                        Text(saveMessage!!, style = MaterialTheme.typography.labelSmall)
                    }
                }

                // Full-height editor area
                OutlinedTextField(
                    value = editedText,
                    onValueChange = { editedText = it; saveMessage = null },
                    modifier = Modifier.fillMaxSize().weight(1f).padding(16.dp),
                    textStyle = androidx.compose.ui.text.TextStyle(
                        fontSize = 11.sp,
                        fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    ),
                    minLines = 10,
                )

                // Bottom action bar
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Save button
                    TextButton(onClick = {
                        MemoryConfig.saveCustomDistillationPrompt(context, conversationId, editedText)
                        saveMessage = context.resources.getString(R.string.memory_prompt_saved) + "!"
                    }) { Text(stringResource(android.R.string.ok)) }

                    // The Space helper adds an 8dp horizontal gap between the two action buttons
                    // in this Row.
                    Space(8.dp)

                    // Reset button
                    val defaultText = DistillationPromptBuilder.buildSystemPrompt("")
                    // Reset puts the default text into the field and deletes the stored override
                    // instead of saving the default. Any later exit through the close paths saves
                    // the field's text, so the default then gets stored as a custom prompt.
                    TextButton(onClick = {
                        editedText = defaultText
                        MemoryConfig.removeCustomDistillationPrompt(context, conversationId)
                        saveMessage = context.resources.getString(R.string.memory_prompt_saved) + "!"
                    }) { Text(stringResource(R.string.memory_reset_defaults)) }
                }
            }
        }
    }
}

/**
 * A fixed-width horizontal spacer for use inside Rows. It adds only width and no height.
 */
@Composable
private fun Space(width: Dp) {
    Spacer(modifier = Modifier.width(width))
}
