/*
 * Exports one TA to a zip backup and imports a TA from a zip picked through the system document
 * picker. A progress dialog is shown while either runs, and a result dialog afterwards. Export
 * runs picker dialog, then confirmation dialog, then SettingsTaMigrationExport in a coroutine;
 * import runs document picker, then runTaImport. Both calls are handed the screen's MutableState
 * holders for progress text, busy flag and result, and those holders decide which dialog is
 * visible. Backups are listed from ta_exports in the cache directory, newest first, and each can
 * be shared through a FileProvider URI.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 子页面：TA 迁移 —— 把一个 TA（对话、工作区、设置、图片、表情包）导出为 zip，或从 zip 导入。
 * 导出的备份在 cache/ta_exports，可从列表分享出去。
 */
@Composable
fun TaMigrationScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val scope = rememberCoroutineScope()

    // Read once on first composition and again each time the export entry is tapped, so the picker
    // includes TAs added since the screen opened. It is also handed to the import.
    val tas = remember { mutableStateOf(DataStore.getAllTAs(context)) }
    val backupFiles = remember { mutableStateOf<List<File>>(emptyList()) }
    val showTaPicker = remember { mutableStateOf(false) }
    val pendingExportTa = remember { mutableStateOf<TA?>(null) }
    val showExportConfirm = remember { mutableStateOf(false) }
    // exporting and importing are busy flags that show the shared progress dialog. importProgress
    // starts as null, which shows as an empty step.
    val exporting = remember { mutableStateOf(false) }
    val exportProgress = remember { mutableStateOf("") }
    val exportedZip = remember { mutableStateOf<File?>(null) }
    val showExportResult = remember { mutableStateOf(false) }
    // An empty exportError counts as success in the result dialog.
    val exportError = remember { mutableStateOf("") }
    val importing = remember { mutableStateOf(false) }
    val importProgress = remember { mutableStateOf<String?>(null) }
    // Three states: null hides the import result dialog, and true or false chooses its title.
    val importSucceeded = remember { mutableStateOf<Boolean?>(null) }
    val importResultMsg = remember { mutableStateOf("") }

    // Runs once on entry to list existing backups. backupFiles is also handed to the export call.
    LaunchedEffect(Unit) { refreshBackupFiles(context, backupFiles) }

    // OpenDocument gives null when the user cancels, and nothing starts. The busy flag is set and
    // old progress cleared before the coroutine starts, so the progress dialog appears at once.
    val pickBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let {
            importing.value = true
            importProgress.value = null
            scope.launch { runTaImport(context, it, importProgress, importing, importSucceeded, importResultMsg, tas) }
        }
    }

    Scaffold(
        topBar = { SettingsSubTopBar(title = "TA 迁移", onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pv)
                .verticalScroll(rememberScrollState())
        ) {
            SettingsSection("导出与导入") {
                SettingsItem(
                    icon = Icons.Default.Upload,
                    title = "导出 TA",
                    subtitle = "把 TA 的对话、工作区与设置打包成备份文件",
                    onClick = {
                        tas.value = DataStore.getAllTAs(context)
                        showTaPicker.value = true
                    }
                )
                SettingsItem(
                    icon = Icons.Default.Download,
                    title = "导入 TA",
                    subtitle = "从备份文件恢复 TA，同名工作区会被替换",
                    onClick = { pickBackup.launch(arrayOf("application/zip", "application/octet-stream", "*/*")) }
                )
            }
            // The section is left out entirely while no backups exist.
            if (backupFiles.value.isNotEmpty()) {
                SettingsSection("已导出的备份") {
                    // Each entry shows the last modified time and short size, and tapping it
                    // shares the file.
                    backupFiles.value.forEach { file ->
                        SettingsItem(
                            icon = Icons.Default.Archive,
                            title = file.name,
                            subtitle = "${backupTime(file)} · ${Formatter.formatShortFileSize(context, file.length())} · 点击分享",
                            onClick = { shareBackup(context, file) }
                        )
                    }
                }
            }
        }
    }

    if (showTaPicker.value) {
        val items = tas.value
        AlertDialog(
            onDismissRequest = { showTaPicker.value = false },
            title = { Text("选择要导出的 TA") },
            text = {
                if (items.isEmpty()) {
                    Text("还没有 TA")
                } else {
                    // Item content receives the picker, pending and confirm holders. The confirm
                    // dialog below needs both showExportConfirm true and a non-null pending TA.
                    val itemContent = SettingsTaMigrationItemContent(items, showTaPicker, pendingExportTa, showExportConfirm)
                    // heightIn caps the list at 360 dp, so a long TA list scrolls inside the
                    // dialog.
                    LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        items(
                            count = items.size,
                            contentType = SettingsTaMigrationItemsContentType(SettingsTaMigrationItemsNoKey, items),
                        ) { index -> itemContent(this, index) }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showTaPicker.value = false }) { Text("取消") } }
        )
    }

    // Copied into a local so the smart cast to non-null holds inside the dialog lambdas.
    val target = pendingExportTa.value
    if (showExportConfirm.value && target != null) {
        AlertDialog(
            onDismissRequest = { showExportConfirm.value = false },
            title = { Text("导出 TA") },
            text = { Text("导出「${target.name}」的全部数据？") },
            confirmButton = {
                TextButton(onClick = {
                    showExportConfirm.value = false
                    exporting.value = true
                    exportProgress.value = ""
                    scope.launch {
                        // The export is built from all the export holders and then invoked inside
                        // the coroutine. The confirm flag was cleared and the busy flag set
                        // beforehand, so the progress dialog replaces the confirmation straight
                        // away.
                        SettingsTaMigrationExport(
                            context, target, exportProgress, exporting, exportedZip,
                            showExportResult, exportError, backupFiles
                        )()
                    }
                }) { Text("导出") }
            },
            dismissButton = { TextButton(onClick = { showExportConfirm.value = false }) { Text("取消") } }
        )
    }

    // One dialog serves both operations, and export wins if both flags are set. onDismissRequest
    // does nothing, so back or an outside tap cannot close it; it goes away only when the busy
    // flag is cleared.
    if (exporting.value || importing.value) {
        // The elvis binds only to the else branch, so a null import step shows as an empty string.
        val step = if (exporting.value) exportProgress.value else importProgress.value ?: ""
        AlertDialog(
            onDismissRequest = {},
            title = { Text(if (exporting.value) "正在导出" else "正在导入") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                    Text(step, fontSize = 14.sp)
                }
            },
            confirmButton = {}
        )
    }

    // Failure is judged only by a non-empty exportError. Share is offered only when there is no
    // error and a zip exists.
    if (showExportResult.value) {
        val zip = exportedZip.value
        val failed = exportError.value.isNotEmpty()
        AlertDialog(
            onDismissRequest = { showExportResult.value = false },
            title = { Text(if (failed) "导出失败" else "导出完成") },
            text = { Text(if (failed || zip == null) exportError.value else "已生成备份：${zip.name}") },
            confirmButton = {
                if (!failed && zip != null) {
                    // The result dialog closes before the share chooser opens.
                    TextButton(onClick = { showExportResult.value = false; shareBackup(context, zip) }) { Text("分享") }
                }
                TextButton(onClick = { showExportResult.value = false }) { Text("完成") }
            }
        )
    }

    // Shown while importSucceeded is non-null; any dismissal resets it to null.
    importSucceeded.value?.let { ok ->
        AlertDialog(
            onDismissRequest = { importSucceeded.value = null },
            title = { Text(if (ok) "导入完成" else "导入失败") },
            text = { Text(importResultMsg.value) },
            confirmButton = { TextButton(onClick = { importSucceeded.value = null }) { Text("好的") } }
        )
    }
}

/** 重新列出 cache/ta_exports 下的备份 zip，新的在前。 */
internal fun refreshBackupFiles(context: Context, backupFiles: MutableState<List<File>>) {
    // listFiles returns null when the folder does not exist, which gives an empty list. Only
    // regular files ending in .zip are kept, sorted by last modified time, newest first.
    val dir = File(context.cacheDir, "ta_exports")
    backupFiles.value = (dir.listFiles() ?: emptyArray())
        .filter { it.isFile && it.name.endsWith(".zip") }
        .sortedByDescending { it.lastModified() }
}

/**
 * A file modified at 14:05 on some day is shown as "yyyy-MM-dd 14:05" using the device locale.
 */
private fun backupTime(file: File): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(file.lastModified()))

/** 把备份 zip 交给系统分享（保存到网盘、发给另一台设备等）。 */
private fun shareBackup(context: Context, file: File) {
    // The authority must match a FileProvider declared as the package name plus ".fileprovider",
    // and the file must lie under a path that provider exposes; otherwise getUriForFile throws
    // IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/zip"
        putExtra(Intent.EXTRA_STREAM, uri)
        // Lets the receiving app read the content URI through this intent, since the file sits in
        // this app's private cache.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // A chooser titled with the file name is shown every time instead of a default handler.
    context.startActivity(Intent.createChooser(send, file.name))
}
