/*
 * Holds fixed composable lambdas for the workspace screen: a back chevron, a saved notice, save
 * and cancel labels, a folder-permission title, message and buttons, and icons for opening a
 * folder and copying a path. Each value is built once on the object and takes no parameters, so
 * every use shares one instance. The RowScope-receiver values match row-scoped content slots such
 * as a button's content, and the plain ones suit title, text or icon slots. Text is read from
 * string resources during composition, so it follows the current locale.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.composables.icons.lucide.ChevronLeft
import com.composables.icons.lucide.Lucide
import com.renveren.solme.R

// Stateless composable lambdas shared by the workspace screen.
internal object `ComposableSingletons$WorkspaceScreenKt` {
    /**
     * Unlike the two icons at the end, this one sets its own 22.dp size and onSurface tint.
     */
    internal val `lambda$_521357521`: @Composable () -> Unit = {
        Icon(
                Lucide.ChevronLeft,
                contentDescription =
                        stringResource(com.renveren.solme.R.string.chat_back),
                modifier = Modifier.size(22.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
    }

    internal val `lambda$1898423742`: @Composable () -> Unit = {
        Text(stringResource(com.renveren.solme.R.string.workspace_saved))
    }

    /**
     * The RowScope receiver lets this be passed where row-scoped content is expected, though the
     * body does not use it.
     */
    internal val `lambda$_1433660273`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.renveren.solme.R.string.profile_save))
    }

    internal val `lambda$1025226435`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.renveren.solme.R.string.cancel))
    }

    internal val `lambda$1354947336`: @Composable () -> Unit = {
        Text(stringResource(com.renveren.solme.R.string.workspace_folder_permission_title))
    }

    internal val `lambda$1785864137`: @Composable () -> Unit = {
        Text(stringResource(com.renveren.solme.R.string.workspace_folder_permission_message))
    }

    /**
     * This is the only label not read from string resources, so it shows "OK" in every locale.
     */
    internal val `lambda$_1111874445`: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val `lambda$163392833`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.renveren.solme.R.string.workspace_folder_grant_permission))
    }

    /**
     * The content description gives screen readers a label, since the icon shows no text.
     */
    internal val `lambda$704750544`: @Composable () -> Unit = {
        Icon(
                Icons.Default.OpenInNew,
                contentDescription =
                        stringResource(com.renveren.solme.R.string.workspace_open_folder),
            )
    }

    internal val `lambda$_1002501639`: @Composable () -> Unit = {
        Icon(
                Icons.Default.ContentCopy,
                contentDescription =
                        stringResource(com.renveren.solme.R.string.workspace_copy_path),
            )
    }
}
