/*
 * Wraps the Material outlined text field so every caller gets the same 12dp rounded shape and
 * theme colours, while value, callbacks, label, style and line limits pass straight through;
 * maxLines defaults to 1 when singleLine is set and is unlimited otherwise.
 */
package com.renveren.solme.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.renveren.solme.ui.theme.LocalSolmeColors

/** The app's outlined text field, in the card and accent colours of the current theme. */
@Composable
fun SolmeTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    textStyle: TextStyle = LocalTextStyle.current,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1
) {
    // Read from a composition local, so the field follows whichever theme provider surrounds it;
    // the text and container colours come from here, the border colours from the Material colour
    // scheme.
    val colors = LocalSolmeColors.current
    // Focused and unfocused states share the same text and container colours; only the border
    // changes, from outlineVariant to primary on focus.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        textStyle = textStyle,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.ink,
            unfocusedTextColor = colors.ink,
            focusedContainerColor = colors.cardBg,
            unfocusedContainerColor = colors.cardBg,
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant
        )
    )
}
