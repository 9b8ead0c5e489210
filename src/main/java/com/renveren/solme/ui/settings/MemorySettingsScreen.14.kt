/*
 * Shows a dialog for typing a whole number within an inclusive range. The typed text lives only in
 * this dialog's own state, is checked when confirm is pressed, and only valid numbers reach
 * onValueChange. Cancel, back or an outside tap call onDismiss.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * 数字输入对话框
 */
@Composable
private fun NumberInputDialog(
    title: String,
    value: Int,
    min: Int,
    max: Int,
    onValueChange: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    // Without a key, remember seeds the text from value only on first composition, so a later
    // change to value while the dialog is open does not reset what was typed.
    var textValue by remember { mutableStateOf(value.toString()) }

    // Confirm passes the parsed number on without closing the dialog. Text that is not an integer
    // between min and max is not passed on.
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // Each keystroke is stored unfiltered; with min 1 and max 10, typing "abc" or "12"
                // is allowed here and only rejected on confirm.
                OutlinedTextField(
                    value = textValue,
                    onValueChange = { textValue = it },
                    label = { Text("${min}-${max} 之间的整数") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val newValue = textValue.toIntOrNull()
                if (newValue != null && newValue in min..max) {
                    // Both bounds are inclusive, so with min 1 and max 10 both "1" and "10" are
                    // passed on.
                    onValueChange(newValue)
                }
            }) {
                Text("确定")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancel calls the same onDismiss used for back or outside taps.
                Text("取消")
            }
        }
    )
}
