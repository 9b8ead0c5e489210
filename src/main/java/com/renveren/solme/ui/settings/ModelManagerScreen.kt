package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renveren.solme.R

@Composable
private fun AddIcon() {
    // The onPrimary tint assumes the icon sits on a primary-coloured surface.
    Icon(Icons.Default.Add, stringResource(R.string.settings_api_add), tint = MaterialTheme.colorScheme.onPrimary)
}

@Composable
private fun LocalSetupEntry() {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
        // A null description makes screen readers skip the icon, leaving the two texts beside it
        // to describe the row.
        Icon(Icons.Default.Computer, null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.local_setup_entry), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.local_setup_entry_desc), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f))
        }
    }
}

@Composable
private fun DefaultBadge() {
    // The badge draws no background of its own. Its onPrimaryContainer text is readable only when
    // the caller places it on a primaryContainer surface.
    Text(
        text = stringResource(R.string.settings_api_default),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 10.sp,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

@Composable
private fun LocalBadge() {
    // The badge draws no background of its own. Its onSecondaryContainer text needs a
    // secondaryContainer surface from the caller.
    Text(
        text = stringResource(R.string.local_badge),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        fontSize = 10.sp,
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

@Composable
private fun EditIcon() {
    Icon(Icons.Default.Edit, stringResource(R.string.home_edit), Modifier.size(18.dp))
}

@Composable
private fun DeleteIcon() {
    Icon(Icons.Default.Delete, stringResource(R.string.settings_api_delete), modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.error)
}

/**
 * Each lambda is built once when the file loads, so every caller gets the same instance to pass as
 * a slot instead of a fresh lambda on each recomposition.
 */
internal val addIconLambda: @Composable () -> Unit = { AddIcon() }
internal val localSetupEntryLambda: @Composable () -> Unit = { LocalSetupEntry() }
internal val defaultBadgeLambda: @Composable () -> Unit = { DefaultBadge() }
internal val localBadgeLambda: @Composable () -> Unit = { LocalBadge() }
internal val editIconLambda: @Composable () -> Unit = { EditIcon() }
internal val deleteIconLambda: @Composable () -> Unit = { DeleteIcon() }
