/*
 * Draws one workspace entry as a row: a type icon, then the name with a detail line under it. The
 * directory check, the size and the modification time are read from the File on each
 * recomposition. The caller supplies the date formatter for the timestamp.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storage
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
import com.renveren.solme.data.workspace.WorkspaceManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Card content for one workspace entry; directories get a trailing [ChevronRight] icon, files omit it.
 */
internal class WorkspaceFileRowContent(
    private val file: File,
    private val dateFormat: SimpleDateFormat
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checks run in order. A directory wins over everything else, and a file that
            // isBinaryDbFile accepts gets the storage icon even if its name ends in .md or .json.
            // Anything unmatched falls back to the list icon.
            val fileIcon = when {
                file.isDirectory -> Icons.Default.Folder
                WorkspaceManager.isBinaryDbFile(file) -> Icons.Default.Storage
                file.name.endsWith(".md") -> Icons.Default.Edit
                file.name.endsWith(".json") -> Icons.Default.Settings
                else -> Icons.Default.List
            }
            // contentDescription is null, so screen readers skip the icon and read only the name
            // text.
            Icon(
                imageVector = fileIcon,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurface
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the leftover width, which keeps the chevron at
            // the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Directories get a trailing slash, so a folder named notes shows as notes/.
                Text(
                    text = file.name + if (file.isDirectory) "/" else "",
                    fontWeight = FontWeight.Medium
                )
                // Directories show a fixed label. Files show formatFileSize of length() and
                // lastModified() formatted through the shared dateFormat, joined by a middle dot.
                Text(
                    text = if (file.isDirectory) {
                        stringResource(R.string.workspace_directory_label)
                    } else {
                        "${formatFileSize(file.length())} · ${dateFormat.format(Date(file.lastModified()))}"
                    },
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 12.sp
                )
            }
            if (file.isDirectory) {
                Icon(
                    Icons.Default.ChevronRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
                )
            }
        }
    }
}
