/*
 * Small composable pieces for the usage screen's help content: an icon, a title, body text, a
 * confirm-button label, plus a compact embedding badge label. Each reads its text from string
 * resources and its colors and styles from MaterialTheme, leaving layout and click handling to
 * callers.
 */
package com.renveren.solme.ui.usage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renveren.solme.R

@Composable
internal fun HelpIconContent() {
    // The help title doubles as content description so screen readers announce the icon; alpha 0.6
    // dims the onSurface tint.
    Icon(
        imageVector = Icons.Default.HelpOutline,
        contentDescription = stringResource(R.string.usage_help_title),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    )
}

@Composable
internal fun HelpTitleText() {
    Text(
        text = stringResource(R.string.usage_help_title),
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun HelpBodyText() {
    Text(
        text = stringResource(R.string.usage_help_text),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * As a RowScope extension it can only be called inside a Row, such as a button's content slot; the
 * label is Android's built-in OK string.
 */
@Composable
internal fun RowScope.OkButtonText() {
    Text(text = stringResource(android.R.string.ok))
}

@Composable
internal fun EmbeddingBadgeText() {
    Text(
        text = stringResource(R.string.usage_embedding_badge),
        modifier =
            Modifier.padding(
                horizontal = 4.dp,
                vertical = 1.dp
            ),
        style = MaterialTheme.typography.labelSmall
    )
}
