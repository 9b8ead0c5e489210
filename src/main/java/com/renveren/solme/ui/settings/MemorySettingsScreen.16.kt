package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.local.memory.MemoryPrompts
import com.renveren.solme.data.model.EmbeddingConfig

@Composable
private fun EmbeddingConfigSelectDialog(
    title: String,
    configs: List<EmbeddingConfig>,
    currentConfigId: String?,
    showSystemDefault: Boolean,
    onSelect: (String?) -> Unit,
    onDismiss: () -> Unit,
    onManageConfigs: (() -> Unit)? = null,
) {
    // Both buttons only dismiss the dialog. Picking a row calls onSelect and does not close the
    // dialog, so closing it is left to the caller.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("取消", fontSize = 12.sp)
            }
        },
        dismissButton = {
            Row {
                // Optional extra action, shown only when a handler is supplied
                if (onManageConfigs != null) {
                    TextButton(onClick = onManageConfigs) {
                        Text("管理", fontSize = 12.sp)
                    }
                }
                TextButton(onClick = onDismiss) {
                    Text("关闭", fontSize = 12.sp)
                }
            }
        },
        title = { Text(title, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurface) },
        text = {
            Column {
                // The system default entry reports null, which is the same value that
                // currentConfigId uses to mean "nothing chosen".
                if (showSystemDefault) {
                    TextButton(
                        onClick = { onSelect(null) },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.tertiary,
                        ),
                    ) {
                        Text(
                            "使用系统默认",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = MaterialTheme.colorScheme.tertiary,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                configs.forEach { config ->
                    val isSelected = if (currentConfigId == null) config.isDefault
                    else config.id == currentConfigId
                    TextButton(
                        onClick = { onSelect(config.id) },
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.tertiary,
                            containerColor = Color.Transparent,
                        ),
                    ) {
                        // The "(默认)" suffix is added only while no explicit choice exists, so it
                        // marks the config that is actually in effect.
                        Text(
                            "${config.name}${if (config.isDefault && currentConfigId == null) " (默认)" else ""}",
                            fontSize = 12.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (isSelected) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Edits one of four memory prompts for one persona. An unrecognised promptType returns before any
 * UI is emitted, so nothing is shown and onDismiss is never called.
 */
@Composable
private fun PromptEditorDialog(
    personaId: String,
    promptType: String,
    onDismiss: () -> Unit,
) {
    // The prompt defaults and the per-persona overrides are both read and written through this
    // context.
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

    // Starts from the stored custom prompt when one exists and falls back to the built-in default.
    // Because of remember, the initial value is computed once, and later recompositions keep the
    // user's edits.
    var text by remember { mutableStateOf(onReset() ?: currentPrompt) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Reset appears only while the text differs from the default. It clears the stored
                // override at once, without waiting for Save, and leaves the dialog open.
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
                // Save stores the text exactly as it stands, even when it equals the default, and
                // then closes the dialog.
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
                // The placeholder hint and its list are shown only when this prompt type defines
                // placeholders.
                if (placeholders.isNotEmpty()) {
                    Text(
                        stringResource(R.string.memory_config_placeholder_hint),
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Each entry is destructured as a (name, description) pair and rendered with
                    // braces around the name, as it must be typed in the prompt.
                    placeholders.forEach { (name, desc) ->
                        Text(
                            "{$name} — $desc",
                            fontSize = 9.sp,
                            color = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f),
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
                // The field grows from 5 to 15 lines and scrolls once the text is longer than
                // that.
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
