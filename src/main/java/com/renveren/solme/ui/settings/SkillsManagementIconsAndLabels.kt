/*
 * Holds reusable Compose content lambdas for the skills management settings screen: button labels,
 * dialog title and message text, and icons. Most of them look up their text in string resources at
 * composition time, so they follow the current locale. The lambdas with a RowScope receiver match
 * the content slot of Material 3 buttons. The icon lambdas use the onSurface tint, except the
 * delete icon, which uses the error color.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renveren.solme.R

/**
 * The RowScope receiver lets this lambda be passed straight as a Button or TextButton content
 * argument.
 */
internal val grantPermissionButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.workspace_folder_grant_permission))
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}

internal val permissionTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.workspace_folder_permission_title))
}

internal val permissionMessage: @Composable () -> Unit = {
    Text(stringResource(R.string.workspace_folder_permission_message))
}

/**
 * Declared nullable so it fits parameters typed as an optional composable, but the assigned value
 * is never null.
 */
internal val addIcon: (@Composable () -> Unit)? = {
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = stringResource(R.string.skills_new),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

internal val folderIcon: (@Composable () -> Unit)? = {
    Icon(
        imageVector = Icons.Default.Folder,
        contentDescription = stringResource(R.string.skills_open_with_file_manager),
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.onSurface
    )
}

internal val saveButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.save))
}

/**
 * At 18.dp and 0.6 alpha, this icon is smaller and fainter than the 22.dp add and folder icons.
 */
internal val editIcon: (@Composable () -> Unit)? = {
    Icon(
        imageVector = Icons.Default.Edit,
        contentDescription = stringResource(R.string.home_edit),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    )
}

/**
 * The error color at 0.7 alpha sets this destructive action apart from the neutral edit icon.
 */
internal val deleteIcon: (@Composable () -> Unit)? = {
    Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = stringResource(R.string.settings_api_delete),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
    )
}

internal val newSkillTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.skills_new), fontWeight = FontWeight.Bold)
}

/**
 * The type is inferred as a plain composable lambda. It shows a fixed literal rather than a string
 * resource, so the text is the same in every locale.
 */
internal val mySkillText = @Composable {
    Text("my-skill")
}

internal val createButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.skills_create))
}

/**
 * Renders the same cancel string as cancelButtonText, but as a separate value.
 */
internal val newSkillCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
}
