/*
 * Small composables that supply a favorites screen's icons, button and message texts, and an
 * empty-state placeholder. Each reads its text from string resources and its color from the
 * current MaterialTheme, so a caller only places them. Only EmptyFavoritesContent takes a
 * parameter.
 */
package com.renveren.solme.ui.profile

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import com.renveren.solme.R

@Composable
internal fun BackIcon() {
    // The string resource serves as the icon's accessibility description. The onSurface tint keeps
    // the chevron readable in both light and dark color schemes.
    Icon(Lucide.ChevronLeft, stringResource(R.string.chat_back),
        modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onSurface)
}

@Composable
internal fun DeleteIcon() {
    // Its 30% onSurface alpha and 15dp size make this a faint inline mark, unlike the red 20dp
    // icon in DeleteDialogIcon, though both use the same description.
    Icon(Icons.Default.Delete, stringResource(R.string.home_delete),
        modifier = Modifier.size(15.dp),
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f))
}

@Composable internal fun DeleteButtonLabel() {
    // The error color marks delete as the destructive choice. The cancel label keeps the default
    // text color.
    Text(stringResource(R.string.home_delete), color = MaterialTheme.colorScheme.error)
}
@Composable internal fun CancelButtonLabel() {
    Text(stringResource(R.string.cancel))
}
@Composable internal fun FavoritesDeleteTitle() {
    Text(stringResource(R.string.favorites_delete_title))
}
@Composable internal fun FavoritesDeleteConfirm() {
    Text(stringResource(R.string.favorites_delete_confirm))
}

@Composable
internal fun EmptyFavoritesContent(padding: PaddingValues) {
    // Applying the padding after fillMaxSize centers the message within the area left inside the
    // caller's insets.
    Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
        Text(
            stringResource(R.string.favorites_not_found),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
        )
    }
}

@Composable
internal fun DeleteDialogIcon() {
    Icon(Icons.Default.Delete, stringResource(R.string.home_delete),
        modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.error)
}
