/*
 * Shows a settings row whose subtitle is the combined size of the log files, formatted for the
 * device locale, and whose tap shares the logs.
 */
package com.renveren.solme.ui.settings

import android.text.format.Formatter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.util.FileLogger

/** 设置行：分享日志，副标题为当前日志总大小。 */
@Composable
fun ShareLogsItem() {
    val context = LocalContext.current
    // The size is read once, when the row first composes. shareLogs receives the state holder
    // itself, so it can update the subtitle after sharing.
    val logTotalSize = remember { mutableStateOf(FileLogger.getTotalLogSize()) }
    SettingsItem(
        icon = Icons.Default.Description,
        title = stringResource(R.string.settings_share_logs),
        subtitle = Formatter.formatShortFileSize(context, logTotalSize.value),
        onClick = { shareLogs(context, logTotalSize) }
    )
}
