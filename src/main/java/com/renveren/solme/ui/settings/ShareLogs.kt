/*
 * Zips the logs through FileLogger, shares the archive via a system chooser, then refreshes the
 * displayed total log size; if the export yields null, nothing is shared or refreshed.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.renveren.solme.R
import com.renveren.solme.util.FileLogger

internal fun shareLogs(context: Context, logTotalSize: MutableState<Long>) {
    val zipFile = FileLogger.exportLogs(context) ?: return
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        zipFile
    )
    val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(android.content.Intent.EXTRA_STREAM, uri)
        // Grants the receiving app read access to the content uri, which it otherwise could not
        // open.
        addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(
        android.content.Intent.createChooser(
            shareIntent,
            context.getString(R.string.settings_share_logs)
        )
    )
    logTotalSize.value = FileLogger.getTotalLogSize()
}
