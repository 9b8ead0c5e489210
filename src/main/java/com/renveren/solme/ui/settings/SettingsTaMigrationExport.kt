/*
 * Runs a TA export on the IO dispatcher and reports it through Compose state holders supplied by
 * the caller. While TAMigrationManager.exportTA runs, its progress text goes into exportProgress.
 * Afterwards the result dialog opens with the returned zip and a refreshed backup list, or with a
 * retry error when null comes back.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.R
import com.renveren.solme.data.migration.TAMigrationManager
import com.renveren.solme.data.model.TA
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 이관 파일 저장. */
internal class SettingsTaMigrationExport(
    private val context: Context,
    private val target: TA,
    private val exportProgress: MutableState<String>,
    private val exporting: MutableState<Boolean>,
    private val exportedZip: MutableState<File?>,
    private val showExportResult: MutableState<Boolean>,
    private val exportError: MutableState<String>,
    private val backupFiles: MutableState<List<File>>,
) {
    suspend operator fun invoke() {
        // IO 스레드에서 실행
        val result = withContext(Dispatchers.IO) {
            TAMigrationManager.exportTA(context, target) { progress: String ->
                exportProgress.value = progress
            }
        }
        // Cleared before the branch, so the busy flag ends on success and failure alike.
        exporting.value = false
        if (result != null) {
            exportedZip.value = result
            showExportResult.value = true
            exportError.value = ""
            refreshBackupFiles(context, backupFiles)
        } else {
            showExportResult.value = true
            exportError.value = context.getString(R.string.settings_ta_export_failed_retry)
        }
    }
}
