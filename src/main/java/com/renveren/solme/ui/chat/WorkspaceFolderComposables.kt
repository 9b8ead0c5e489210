/*
 * Holds the workspace folder manager's labels, dialog texts and icons as composable lambdas, each
 * created once with the object, so callers pass the same instance on every recomposition instead
 * of a new lambda. Text is read through stringResource when a lambda composes, so it follows the
 * current locale and configuration.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renveren.solme.R

/** Shared composable lambdas used by the workspace folder manager screen. */
internal object WorkspaceFolderComposables {
    /**
     * The RowScope receiver matches the content slot type of Material3 buttons, so these labels
     * can be passed straight in as button content.
     */
    val grantPermissionButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.workspace_folder_grant_permission)) }
    val permissionCancelButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.cancel)) }
    /**
     * Title and message take no receiver, fitting slots that expect a plain composable.
     */
    val permissionTitle: @Composable () -> Unit = @Composable { Text(stringResource(R.string.workspace_folder_permission_title)) }
    val permissionMessage: @Composable () -> Unit = @Composable { Text(stringResource(R.string.workspace_folder_permission_message)) }
    val deleteConfirmButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.confirm)) }
    val deleteCancelButtonLabel: @Composable RowScope.() -> Unit = @Composable { Text(stringResource(R.string.cancel)) }
    val deleteFolderTitle: @Composable () -> Unit = @Composable { Text(stringResource(R.string.workspace_folder_delete)) }
    /**
     * A null content description marks this icon as decorative, so accessibility services skip it;
     * it keeps the default Icon size.
     */
    val folderIcon: @Composable () -> Unit = @Composable { Icon(
      imageVector = Icons.Default.Folder,
      contentDescription = null,
      tint = MaterialTheme.colorScheme.onSurface) }
    val viewFolderIcon: @Composable () -> Unit = @Composable { Icon(
        imageVector = Icons.Default.FolderOpen,
        contentDescription = stringResource(R.string.workspace_folder_view),
        tint = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.size(20.dp)
      ) }
    /**
     * The theme's error color sets deletion apart from the neutral onSurface tint of the other
     * icons.
     */
    val deleteFolderIcon: @Composable () -> Unit = @Composable { Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = stringResource(R.string.workspace_folder_delete),
        tint = MaterialTheme.colorScheme.error,
        modifier = Modifier.size(20.dp)
      ) }
}
