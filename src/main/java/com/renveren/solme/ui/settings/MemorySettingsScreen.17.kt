package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.local.memory.MemoryConfig
import com.renveren.solme.data.local.memory.MemoryPrompts
import com.renveren.solme.ui.components.SolmeTextField

private fun saveMemorySectionTemplate(context: Context, title: String, content: String) {
    MemoryConfig.setCustomMemorySectionTemplate(context, title, content)
}

private fun promptText(textState: MutableState<String>): String {
    return textState.value
}

@Composable
private fun PromptEditorText(text: String) {
    Text(text)
}

@Composable
private fun PromptEditorBody(
    placeholders: List<MemoryPrompts.Placeholder>,
    textState: MutableState<String>
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // An empty list shows a separate message instead of an empty token list.
        val placeholderText = if (placeholders.isEmpty()) {
            stringResource(R.string.memory_no_placeholders)
        } else {
            // Tokens "A" and "B" become "A, B".
            val tokens = placeholders.joinToString(", ") { it.token }
            stringResource(R.string.memory_available_placeholders, tokens)
        }

        Text(
            text = placeholderText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // The field starts at 8 lines and grows to 15 before it scrolls.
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

@Composable
private fun PromptEditorConfirmButtons(
    resetText: String,
    onSave: (String) -> Unit,
    onDismiss: () -> Unit,
    textState: MutableState<String>
) {
    // Reset only changes textState, so nothing is persisted until Save is pressed.
    Row {
        // Replaces the edited text with the given text
        TextButton(onClick = { textState.value = resetText }) {
            Text(stringResource(R.string.memory_reset_default))
        }
        Spacer(modifier = Modifier.width(8.dp))
        // onSave reads the current text before onDismiss runs, so the edited value is passed on
        // before the editor closes. Reversing the two calls would still pass the same text, but
        // only because it is read from textState at call time.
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
    // Cancel never calls onSave, so edits are not passed on.
    TextButton(onClick = onDismiss) {
        Text(stringResource(R.string.cancel))
    }
}

/**
 * These let a Quad be destructured into its five values within this file.
 */
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component1(): A = first
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component2(): B = second
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component3(): C = third
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component4(): D = fourth
private operator fun <A, B, C, D, E> Quad<A, B, C, D, E>.component5(): E = fifth
