/*
 * Provides a workspace browser for one named folder: it lists the files and subfolders, steps into
 * subfolders, opens text files in a full-screen editor and writes edits back through
 * WorkspaceManager. WorkspaceScreen holds all the navigation state: a list of path segments under
 * the root folder, the file picked for the action sheet, and the file open in the editor. Tapping
 * a row opens FileActionSheet, whose open action either appends a segment or reads the file into
 * FileEditorScreen. Saving writes the file, bumps a counter that makes the cached listing reload,
 * and shows a short snackbar. The folder button opens an external file manager through a chooser,
 * first asking for storage access in system settings when checkStoragePermission reports it
 * missing.
 */
package com.renveren.solme.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcelable
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.renveren.solme.R
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Screen for one workspace folder; folderName picks the root through WorkspaceManager, and onBack
 * is called only when the back arrow is pressed at the root level.
 */
@Composable
fun WorkspaceScreen(folderName: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    // The file now shown in the editor; null means the editor is hidden, and setting it to null
    // from back, save or close starts the exit animation.
    var openFile by remember { mutableStateOf<File?>(null) }
    // Text read from openFile when it was opened, passed to the editor as its starting content.
    var fileContent by remember { mutableStateOf("") }
    // Drives the "saved" snackbar; it is set after a save and cleared by a timer or by the
    // snackbar's button.
    var showSavedSnackbar by remember { mutableStateOf(false) }
    // The row the user tapped; non-null shows FileActionSheet for it, and every sheet action sets
    // it back to null.
    var actionFile by remember { mutableStateOf<File?>(null) }
    // Names of subfolders below the root, in order; empty means the root. Going into a folder
    // appends one name and going back drops the last one.
    var pathSegments by remember { mutableStateOf(listOf<String>()) }
    // 跟踪最后打开的文件，用于退出动画期间持续显示
    var lastOpenedFile by remember { mutableStateOf<File?>(null) }
    // Content paired with lastOpenedFile, so the editor keeps showing the same text while it
    // slides out after openFile has become null.
    var lastOpenedContent by remember { mutableStateOf<String?>(null) }
    // Bumped on each save so the cached listing is read again with the new size and date.
    var savedCount by remember { mutableStateOf(0) }

    val isFileOpen = openFile != null
    // While a file is open, system back closes the editor rather than leaving the screen.
    BackHandler(enabled = isFileOpen, onBack = { openFile = null })

    // Root folder for this workspace; every listed path, the copy-path action and the
    // external-folder action start from it.
    val taFolder = WorkspaceManager.getTAFolder(context, folderName)
    val currentDir = remember(folderName, pathSegments) {
        var dir = taFolder
        pathSegments.forEach { segment -> dir = File(dir, segment) }
        dir
    }

    val isNested = pathSegments.isNotEmpty()
    // When inside a subfolder, system back goes up one level; at the root this handler is disabled
    // and back falls through to the host.
    BackHandler(enabled = isNested, onBack = { pathSegments = pathSegments.dropLast(1) })

    // ── 存储权限状态 ──
    val hasStoragePermission = remember { mutableStateOf(checkStoragePermission(context)) }
    // Set when the user asks to open the folder without permission; it shows the dialog below and
    // tells the settings result to go on and open the folder.
    var openFolderAfterDialog by remember { mutableStateOf(false) }

    // 从设置页返回后重新检查权限
    val manageStorageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Runs after the user returns from the settings screen. It rechecks access and, only when
        // the request came from the folder button, either opens the folder or shows a
        // no-permission toast. Both branches clear the flag so the dialog closes.
        val nowGranted = checkStoragePermission(context)
        hasStoragePermission.value = nowGranted
        if (nowGranted && openFolderAfterDialog) {
            openFolderViaSystemChooser(context, taFolder)
            openFolderAfterDialog = false
        } else if (!nowGranted && openFolderAfterDialog) {
            Toast.makeText(context, context.getString(R.string.workspace_folder_no_permission), Toast.LENGTH_SHORT).show()
            openFolderAfterDialog = false
        }
    }

    // Shown only while an open request is pending and access is still missing; the confirm button
    // leaves the flag set, so the result callback is what closes it.
    if (openFolderAfterDialog && !hasStoragePermission.value) {
        AlertDialog(
            onDismissRequest = { openFolderAfterDialog = false },
            title = { androidx.compose.material3.Text(stringResource(R.string.workspace_folder_permission_needed_title)) },
            text = { androidx.compose.material3.Text(stringResource(R.string.workspace_folder_permission_needed_desc)) },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                        // From Android R the app's all-files-access settings page is opened
                        // directly, because that is the access checkStoragePermission tests on
                        // those versions.
                        val intent = Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                            data = android.net.Uri.parse("package:${context.packageName}")
                        }
                        manageStorageLauncher.launch(intent)
                    } else {
                        // Below Android R there is no all-files-access page, so the app's general
                        // details page is opened, where the read and write storage permissions can
                        // be granted.
                        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = android.net.Uri.parse("package:${context.packageName}")
                        }
                        manageStorageLauncher.launch(intent)
                    }
                }) { androidx.compose.material3.Text(stringResource(R.string.workspace_folder_permission_go_settings)) }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { openFolderAfterDialog = false }) {
                    androidx.compose.material3.Text(stringResource(R.string.common_cancel))
                }
            }
        )
    }

    Scaffold(
        topBar = {
            val title = if (pathSegments.isEmpty()) {
                // At the root the title is just the folder name; deeper levels join the segments,
                // so segments a and b under root ws give "ws/a/b".
                folderName
            } else {
                "$folderName/${pathSegments.joinToString("/")}"
            }
            SettingsSubTopBar(
                title = title,
                onBack = {
                    if (pathSegments.isNotEmpty()) {
                        // The top-bar arrow goes up one folder level first and leaves the screen
                        // only from the root.
                        pathSegments = pathSegments.dropLast(1)
                    } else {
                        onBack()
                    }
                },
                trailingIcons = {
                    IconButton(onClick = {
                        if (hasStoragePermission.value) {
                            // With access already granted the chooser opens at once; otherwise the
                            // flag brings up the permission dialog instead.
                            openFolderViaSystemChooser(context, taFolder)
                        } else {
                            openFolderAfterDialog = true
                        }
                    }) {
                        Icon(Icons.Default.FolderOpen, stringResource(R.string.workspace_open_folder), tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
                    }
                    IconButton(onClick = {
                        copyPathToClipboard(context, taFolder)
                    }) {
                        // Copies the root path, not the current subfolder, and shows the long
                        // toast with the path.
                        Icon(Icons.Default.ContentCopy, stringResource(R.string.workspace_copy_path), tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(18.dp))
                    }
                }
            )
        },
        containerColor = colors.pageBg
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Keys the animation on the whole segment list; a longer list means the user went
            // deeper, so content slides left, and a shorter one slides right. Each content lambda
            // rebuilds its own directory from its segments, so the outgoing page keeps its old
            // listing while it animates away.
            AnimatedContent(
                targetState = pathSegments,
                transitionSpec = {
                    if (targetState.size > initialState.size) {
                        (slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left) + fadeIn()) togetherWith
                            (slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left) + fadeOut())
                    } else {
                        (slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right) + fadeIn()) togetherWith
                            (slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right) + fadeOut())
                    }
                },
                label = "folder_navigation"
            ) { segments ->
                var dir = taFolder
                // Walks the segments from the root; with segments a and b the result is root/a/b.
                segments.forEach { segment -> dir = File(dir, segment) }
                // The listing is cached per segment list and read again after each save.
                val files = remember(segments, savedCount) { WorkspaceManager.listFilesInDir(dir) }
                // One formatter per page, giving minute-level timestamps such as year-month-day
                // hour:minute in the default locale.
                val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }

                // An empty listing shows a centered placeholder instead of the header and rows.
                if (files.isEmpty()) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        androidx.compose.material3.Text(stringResource(R.string.workspace_no_files), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f))
                    }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        item {
                            androidx.compose.material3.Text(stringResource(R.string.workspace_files_title), fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.padding(bottom = 4.dp))
                            // Tapping the path copies the current folder, which may be a
                            // subfolder, and shows the short toast, unlike the top-bar button that
                            // copies the root.
                            androidx.compose.material3.Text(dir.absolutePath, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f), fontSize = 11.sp, modifier = Modifier.padding(bottom = 8.dp).clickable {
                                val clipboard = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("workspace_path", dir.absolutePath))
                                Toast.makeText(context, context.getString(R.string.workspace_path_copied_short), Toast.LENGTH_SHORT).show()
                            })
                        }
                        // Every row, whether file or folder, opens the action sheet; moving into a
                        // folder happens only through the sheet's open action.
                        items(files) { file ->
                            val isBinaryDb = WorkspaceManager.isBinaryDbFile(file)
                            val isDirectory = file.isDirectory
                            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                                .clickable { actionFile = file }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // A trailing slash marks folders, so folder a appears as
                                        // "a/".
                                        androidx.compose.material3.Text(file.name + if (isDirectory) "/" else "", fontWeight = androidx.compose.ui.text.font.FontWeight.Medium, fontSize = 14.sp)
                                        if (isBinaryDb) {
                                            Box(modifier = Modifier.background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(4.dp)).padding(horizontal = 5.dp, vertical = 2.dp)) {
                                                androidx.compose.material3.Text(stringResource(R.string.workspace_db_readonly_badge), fontSize = 9.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, color = MaterialTheme.colorScheme.onSecondaryContainer)
                                            }
                                        }
                                    }
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        // Size is shown only for files, since File.length() gives
                                        // no meaningful value for a directory.
                                        if (!isDirectory) {
                                            androidx.compose.material3.Text(text = formatFileSize(file.length()), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
                                        }
                                        // Modification time is shown for both files and folders.
                                        androidx.compose.material3.Text(dateFormat.format(Date(file.lastModified())), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f))
                                    }
                                }
                                if (isDirectory) {
                                    Icon(Icons.Default.Folder, stringResource(R.string.workspace_folder_enter_dir), tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp))
                                }
                            }
                        }
                    }
                }
            }
        }

        if (showSavedSnackbar) {
            // Keyed on the flag, so each time the snackbar appears a new 2000 ms timer starts; if
            // the button hides it first, the effect leaves composition and the timer is cancelled.
            LaunchedEffect(showSavedSnackbar) {
                kotlinx.coroutines.delay(2000)
                showSavedSnackbar = false
            }
            Snackbar(modifier = Modifier.padding(16.dp), action = {
                TextButton(onClick = { showSavedSnackbar = false }) { androidx.compose.material3.Text(stringResource(R.string.workspace_saved)) }
            }) { androidx.compose.material3.Text(stringResource(R.string.workspace_saved_message)) }
        }

        // ── 文件操作菜单（点击文件弹出） ──
        actionFile?.let { file ->
            FileActionSheet(
                file = file,
                onDismiss = { actionFile = null },
                onOpen = {
                    actionFile = null
                    if (file.isDirectory) {
                        // Appending the name moves into that folder and triggers the forward slide
                        // of the listing.
                        pathSegments = pathSegments + file.name
                    } else {
                        // The content is read before openFile is set, so the editor's first frame
                        // already has the text. The same file and text are copied into the
                        // lastOpened pair for the exit animation.
                        fileContent = WorkspaceManager.readAnyFile(file, context)
                        lastOpenedFile = file
                        lastOpenedContent = fileContent
                        openFile = file
                    }
                }
            )
        }
    }

    // 编辑面板覆盖在整个页面之上（带入场动画）
    val showEditor = openFile != null

    // The editor slides in from the right edge over its own width and slides back out the same
    // way.
    AnimatedVisibility(
        visible = showEditor,
        modifier = Modifier.fillMaxSize(),
        enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
        exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut()
    ) {
        // 退出动画期间用 lastOpened，入场期间用当前选中
        val fileToShow = openFile ?: lastOpenedFile
        // While openFile is null during the exit, the text saved at open time is shown, so the
        // panel does not go blank as it slides out.
        val contentToShow = if (openFile != null) fileContent else lastOpenedContent
        fileToShow?.let { f ->
            FileEditorScreen(
                fileName = f.name,
                initialContent = contentToShow ?: "",
                onSave = { newContent ->
                    WorkspaceManager.writeAnyFile(f, newContent)
                    savedCount++
                    showSavedSnackbar = true
                    openFile = null
                },
                onBack = { openFile = null }
            )
        }
    }
}

// ── 文件操作菜单（编辑 / 详情） ─────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FileActionSheet(
    file: File,
    onDismiss: () -> Unit,
    onOpen: () -> Unit
) {
    // Bottom sheet offering one open or edit action and a description of what the file is for.
    // skipPartiallyExpanded makes the sheet open straight to full height. The description resource
    // is picked once per file name.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val descResId = remember(file.name) { getFileDescription(file.name) }
    // For database files the open row gets no click handler and is drawn dimmed, so onOpen cannot
    // be reached from the sheet.
    val isBinaryDb = WorkspaceManager.isBinaryDbFile(file)
    val isDirectory = file.isDirectory

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            // ── 标题 ──
            androidx.compose.material3.Text(
                text = file.name + if (isDirectory) "/" else "",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                fontSize = 18.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
            )

            // ── 编辑 / 进入目录 ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(
                        if (!isBinaryDb)
                            Modifier.clickable { onOpen() }
                        else Modifier
                    )
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The folder icon marks navigation and the edit icon marks text editing. For
                // database files the icon is dimmed to match the disabled label.
                Icon(
                    imageVector = if (isDirectory) Icons.Default.Folder
                    else if (isBinaryDb) Icons.Default.Edit else Icons.Default.Edit,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = if (isDirectory) MaterialTheme.colorScheme.primary
                    else if (isBinaryDb) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
                    else MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.width(16.dp))
                // The label follows the same three cases as the icon: enter folder, editing
                // disabled for a database, or edit.
                androidx.compose.material3.Text(
                    text = if (isDirectory) stringResource(R.string.workspace_folder_enter_dir)
                    else if (isBinaryDb) stringResource(R.string.workspace_edit_binary_disabled)
                    else stringResource(R.string.workspace_edit),
                    color = if (isDirectory) MaterialTheme.colorScheme.onSurface
                    else if (isBinaryDb) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f)
                    else MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp
                )
            }

            // ── 分隔线 ──
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 24.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
            )

            // ── 详情 ──
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
                Spacer(Modifier.width(16.dp))
                Column {
                    androidx.compose.material3.Text(
                        text = stringResource(R.string.workspace_description),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 16.sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                    )
                    Spacer(Modifier.height(4.dp))
                    // Text chosen by getFileDescription from the file name alone, so a folder and
                    // a file with the same name get the same text.
                    androidx.compose.material3.Text(
                        text = stringResource(descResId),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

// ── 格式化文件大小 ───────────────────────────────────────────────────
fun formatFileSize(bytes: Long): String {
    // Turns a byte count into a short readable size. Counts under 1024 stay in bytes, so 1023
    // gives "1023 B".
    if (bytes < 1024) return "$bytes B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var size = bytes.toDouble() / 1024
    var idx = 0
    // Divides by 1024 until the value is under 1024, but never past TB, so a size over 1024 TB is
    // still shown in TB.
    while (size >= 1024 && idx < units.lastIndex) {
        size /= 1024
        idx++
    }
    // Values of 100 and above drop decimals. Smaller values keep two decimals, then trailing zeros
    // and a trailing separator are trimmed. For example 1536 bytes gives 1.50, trimmed to "1.5
    // KB", and 1024 bytes gives 1.00, trimmed to "1 KB". The comma is trimmed too, for locales
    // that use it as the decimal separator.
    val text = if (size >= 100) "%.0f".format(size) else "%.2f".format(size).trimEnd('0').trimEnd('.', ',')
    return "$text ${units[idx]}"
}

// ── 文件用途描述 ───────────────────────────────────────────────────
private fun getFileDescription(fileName: String): Int = when {
    // Maps a file name to a description string. Exact names are checked first and ignore case; the
    // suffix checks below are case-sensitive. The first match wins, so the order of cases sets the
    // result.
    fileName.equals("persona.md", ignoreCase = true) -> R.string.workspace_desc_persona
    fileName.equals("PREFERENCES.md", ignoreCase = true) -> R.string.workspace_desc_user_prefs
    fileName.equals("RULE.md", ignoreCase = true) -> R.string.workspace_desc_rule
    fileName.equals("BEHAVIOR.md", ignoreCase = true) -> R.string.workspace_desc_behavior
    fileName.equals("MEMORY.md", ignoreCase = true) -> R.string.workspace_desc_memory
    fileName.equals("mood.json", ignoreCase = true) -> R.string.workspace_desc_mood
    fileName.equals("shared_memories.md", ignoreCase = true) -> R.string.workspace_desc_shared_memories
    // These bare names match the listed folders, but also a plain file with the same name.
    fileName.equals("memory", ignoreCase = true) -> R.string.workspace_desc_memory_dir
    fileName.equals("dreams", ignoreCase = true) -> R.string.workspace_desc_dreams_dir
    fileName.equals("diary", ignoreCase = true) -> R.string.workspace_desc_diary_dir
    fileName.equals("knowledge", ignoreCase = true) -> R.string.workspace_desc_knowledge_dir
    // Must come before the generic suffix cases so database files and their companion files get
    // the database texts.
    fileName.endsWith(".db") -> R.string.workspace_desc_sqlite_db
    fileName.endsWith(".db-journal") -> R.string.workspace_desc_sqlite_journal
    fileName.endsWith(".db-wal") || fileName.endsWith(".db-shm") -> R.string.workspace_desc_sqlite_wal
    // Checked before the generic .md case so names of four digits, dash, two digits, dash, two
    // digits plus ".md" get the daily-memory text; any other .md name falls to the next case.
    Regex("\\d{4}-\\d{2}-\\d{2}\\.md").matches(fileName) -> R.string.workspace_desc_daily_memory
    fileName.endsWith(".md") -> R.string.workspace_desc_markdown
    fileName.endsWith(".json") -> R.string.workspace_desc_json
    fileName.endsWith(".txt") -> R.string.workspace_desc_txt
    else -> R.string.workspace_desc_text_fallback
}

// ── 通用文件编辑器 ───────────────────────────────────────────────────
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileEditorScreen(fileName: String, initialContent: String, onSave: (String) -> Unit, onBack: () -> Unit) {
    // Full-screen text editor. Back and the arrow call onBack without saving, and the save button
    // hands the current text to onSave; the caller does the writing and closing. While composed,
    // system back goes to onBack.
    BackHandler(onBack = onBack)
    // Keyed by fileName, so a different name starts again from initialContent. A change to
    // initialContent alone does not reset text already being edited.
    var text by rememberSaveable(fileName) { mutableStateOf(initialContent) }
    val scrollState = rememberScrollState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // ── 顶部栏 ──
            Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
                // statusBarsPadding keeps the 44 dp bar below the status bar, since the editor
                // fills the whole screen.
                Row(modifier = Modifier.fillMaxWidth().statusBarsPadding().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack, modifier = Modifier.size(40.dp)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back), tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(18.dp))
                    }
                    androidx.compose.material3.Text(text = fileName, color = MaterialTheme.colorScheme.onSurface, fontSize = 17.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TextButton(onClick = { onSave(text) }) {
                        androidx.compose.material3.Text(stringResource(R.string.workspace_save_button), color = MaterialTheme.colorScheme.primary)
                    }
                }
            }

            // ── persona.md 特殊提示 ──
            if (fileName.equals("persona.md", ignoreCase = true)) {
                val hint = stringResource(R.string.persona_name_hint)
                val hintColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                androidx.compose.material3.Text(
                    text = hint,
                    color = hintColor,
                    fontSize = 11.sp,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }

            // ── 编辑区 ──
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(12.dp),
                textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace, lineHeight = 22.sp),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { inner ->
                    if (text.isEmpty()) {
                        // The hint shows only while the text is empty; inner() is still drawn
                        // after it, so the cursor and typed text stay visible.
                        androidx.compose.material3.Text(stringResource(R.string.workspace_file_content_input_hint), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f), fontSize = 14.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
                    }
                    inner()
                }
            )
        }
    }
}

// ── 跳转外部文件管理 ──────────────────────────────────────────────────

/**
 * 通过系统文件选择器尝试打开 Workspace 文件夹，失败时复制路径到剪贴板。
 */
fun openFolderViaSystemChooser(context: Context, folder: File) {
    // Tries to open the folder in an external app through a chooser, and copies the path to the
    // clipboard if no URI can be made or the chooser cannot start. The folder is created first so
    // the URI and path refer to an existing directory.
    if (!folder.exists()) folder.mkdirs()

    val uri = try {
        // The authority must match a FileProvider declared by the app. getUriForFile throws when
        // the folder is not covered by the provider's configured paths, which leads to the
        // clipboard fallback.
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", folder)
    } catch (e: Exception) {
        // FileProvider 不可用时，复制路径到剪贴板
        Log.w("WorkspaceOpen", "FileProvider getUriForFile failed: " + e.message)
        copyPathToClipboard(context, folder)
        return
    }

    // ── 尝试一：ACTION_VIEW ──
    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        // Generic view intent used as the chooser's main target; any app that handles this data
        // and type is listed. Read and write grants let that app use the content URI, and the
        // absolute path travels as an extra for apps that work with raw paths.
        setDataAndType(uri, "resource/folder")
        putExtra("org.openintents.extra.ABSOLUTE_PATH", folder.absolutePath)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // ── 尝试二：显式 intent 目标 MT 管理器 ──
    val mtIntent = Intent(Intent.ACTION_VIEW).apply {
        // Same request limited to one package, so that app appears in the chooser as an extra
        // entry.
        setDataAndType(uri, "resource/folder")
        setPackage("bin.mt.plus")
        putExtra("org.openintents.extra.ABSOLUTE_PATH", folder.absolutePath)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    // ── 尝试三：MT 管理器自定义 ACTION_SHORTCUT ──
    val mtShortcutIntent = try {
        // Explicit component intent that asks one app to locate the path; it uses the raw path
        // rather than the URI.
        Intent("bin.mt.plus.ACTION_SHORTCUT").apply {
            component = ComponentName("bin.mt.plus", "bin.mt.plus.ShortcutActivity")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            putExtra("operation", "locate")
            putExtra("path", folder.absolutePath)
        }
    } catch (_: Exception) { null }

    // ── 选择器 + 初始 intent ──
    val initialIntents: Array<Parcelable> = listOfNotNull(mtIntent, mtShortcutIntent).toTypedArray()
    val chooserIntent = Intent.createChooser(viewIntent,
        context.getString(R.string.workspace_open_folder)).apply {
        // NEW_TASK is needed because the context passed in may not be an Activity.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
    }

    try {
        // Any failure to start, such as no activity to handle it, falls back to copying the path.
        context.startActivity(chooserIntent)
    } catch (e: Exception) {
        // 启动失败时复制路径到剪贴板
        Log.w("WorkspaceOpen", "chooser start failed: " + e.message, e)
        copyPathToClipboard(context, folder)
    }
}

/** 复制文件夹路径到剪贴板 */
fun copyPathToClipboard(context: Context, folder: File) {
    // Copies the folder's absolute path as plain text and shows a long toast that includes the
    // path. The ClipData label is workspace_path.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(android.content.ClipData.newPlainText("workspace_path", folder.absolutePath))
    Toast.makeText(context, context.getString(R.string.workspace_path_copied_detail, folder.absolutePath), Toast.LENGTH_LONG).show()
}

/** 检查应用是否有外部存储权限（API 30+ 需 MANAGE_ALL_FILES_ACCESS，API < 30 需 READ+WRITE） */
fun checkStoragePermission(context: Context): Boolean {
    // From Android R only all-files access counts; below it both read and write storage
    // permissions must be granted, and either missing gives false.
    return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        android.os.Environment.isExternalStorageManager()
    } else {
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }
}
