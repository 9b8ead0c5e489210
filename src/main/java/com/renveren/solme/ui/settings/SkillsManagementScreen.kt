/*
 * Manages skill files through one screen that switches between three views based on state, not
 * navigation: the skill list, the Markdown files inside one skill folder, and a text editor for
 * one file. All state lives in MutableState holders created in SkillsManagementScreen and passed
 * by reference into helper functions, which launch coroutines on the screen's scope, do file work
 * on the IO dispatcher and write the results back. The visible view is worked out again on every
 * composition from editingSkill and viewingFolder, so opening or closing a view means setting or
 * clearing one of them. A permission dialog and a lifecycle observer handle all-files access, and
 * the list is rescanned at start and again when that access is first found after a resume.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renveren.solme.agent.skills.SkillsManager
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.io.File
import kotlinx.coroutines.launch

/**
 * 子页面：技能管理（/sdcard/Solme/skills）。
 *
 * 三层视图（[SkillsView]）：技能列表 → 文件夹内的 .md 文件 → 编辑器。
 * 列表可新建技能（生成 SKILL.md 模板并直接打开编辑）、删除技能、用文件管理器打开技能目录。
 */
@Composable
fun SkillsManagementScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val scope = rememberCoroutineScope()

    // skills and loading start as an empty list and true, so the first frame shows the spinner
    // rather than the empty-list hint until the first scan finishes.
    val skills = remember { mutableStateOf<List<SkillDirInfo>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // viewingFolder holds the name of the open folder. It stays set while a file from that folder
    // is in the editor, which is what lets back and save return to that folder.
    val viewingFolder = remember { mutableStateOf<String?>(null) }
    val folderFiles = remember { mutableStateOf<List<File>>(emptyList()) }
    // This starts false because only openFolder raises it, right before it starts listing.
    val folderFilesLoading = remember { mutableStateOf(false) }
    // editingSkill holds the path of the file open in the editor; null closes the editor.
    val editingSkill = remember { mutableStateOf<String?>(null) }
    val editingContent = remember { mutableStateOf<String?>(null) }
    val editingDisplayName = remember { mutableStateOf<String?>(null) }
    val showNewDialog = remember { mutableStateOf(false) }
    // hasAllFilesAccess is always true below Android R. From R on, it asks whether the app manages
    // external storage for the volume holding the skills directory. The dialog flag starts as the
    // negation, so the dialog appears at once only when access is missing.
    var hasPermission by remember { mutableStateOf(hasAllFilesAccess(context)) }
    var showPermissionDialog by remember { mutableStateOf(!hasPermission) }

    // Keyed on Unit, this runs once when the screen enters composition; the scan itself is
    // launched on scope, not in the effect's own coroutine.
    LaunchedEffect(Unit) { refreshSkills(scope, loading, context, skills) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes and
    // is removed when the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && !hasPermission && hasAllFilesAccess(context)) {
                hasPermission = true
                refreshSkills(scope, loading, context, skills)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Editor takes precedence over Folder, and Folder over List. For example, with editingSkill
    // set and viewingFolder "a", the editor shows, and clearing editingSkill drops back to folder
    // "a". A null display name or null content becomes an empty string.
    val view: SkillsView = when {
        editingSkill.value != null -> SkillsView.Editor(
            editingSkill.value!!, editingDisplayName.value ?: "", editingContent.value ?: ""
        )
        viewingFolder.value != null -> SkillsView.Folder(viewingFolder.value!!)
        else -> SkillsView.List
    }
    // Each back step clears exactly one level; only at the list does it leave the screen, through
    // onBack.
    val goBack: () -> Unit = {
        when (view) {
            is SkillsView.Editor -> editingSkill.value = null
            is SkillsView.Folder -> viewingFolder.value = null
            SkillsView.List -> onBack()
        }
    }
    // The system back press runs goBack here only while view.level is above 0; otherwise the press
    // goes to handlers further out.
    BackHandler(enabled = view.level > 0) { goBack() }

    Scaffold(
        topBar = {
            SettingsSubTopBar(
                title = when (view) {
                    is SkillsView.Editor -> view.displayName
                    is SkillsView.Folder -> view.name
                    SkillsView.List -> "技能"
                },
                onBack = goBack,
                trailingIcons = {
                    when (view) {
                        SkillsView.List -> {
                            // The + button only raises showNewDialog; the dialog further down does
                            // the actual creating.
                            IconButton(onClick = { showNewDialog.value = true }) { addIcon?.invoke() }
                            IconButton(onClick = { openSkillsDirectory(context) }) { folderIcon?.invoke() }
                        }
                        is SkillsView.Editor -> {
                            TextButton(
                                onClick = {
                                    val file = File(view.filePath)
                                    val newContent = editingContent.value ?: ""
                                    scope.launch {
                                        // SaveSkillFileAndRefresh gets the file, the edited text
                                        // read from editingContent at click time, and the list's
                                        // state holders. The value it returns is invoked in this
                                        // coroutine before the folder check that follows.
                                        SaveSkillFileAndRefresh(file, newContent, editingSkill, scope, loading, context, skills)()
                                        // A file opened from a folder view goes back to that list, refreshed.
                                        viewingFolder.value?.let {
                                            openFolder(scope, viewingFolder, folderFilesLoading, context, folderFiles, it)
                                        }
                                    }
                                },
                                content = saveButtonText
                            )
                        }
                        is SkillsView.Folder -> {}
                    }
                }
            )
        },
        containerColor = colors.pageBg
    ) { pv ->
        Box(modifier = Modifier.fillMaxSize().padding(pv)) {
            when (view) {
                SkillsView.List -> {
                    val items = skills.value
                    // An empty list means either the first scan is still running or there are no
                    // skills, and loading tells the two apart. A rescan of a non-empty list keeps
                    // showing the old rows instead of a spinner.
                    if (items.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            if (loading.value) CircularProgressIndicator()
                            else Text("还没有技能，点右上角 + 新建", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    } else {
                        // Row content is built once per composition from the current items and
                        // from every state holder a row can change, then the LazyColumn calls it
                        // for each index.
                        val itemContent = SkillItemContent(
                            items, scope, context, viewingFolder, folderFilesLoading, folderFiles,
                            editingContent, editingDisplayName, editingSkill, loading, skills
                        )
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Each key is the skill file's absolute path, so a row keeps its
                            // remembered state, such as an open delete dialog, when a rescan
                            // reorders the list. LazyColumn requires these keys to be unique.
                            items(
                                count = items.size,
                                key = SkillItemKeyAt({ (it as SkillDirInfo).skillFile.absolutePath }, items),
                                contentType = SkillItemContentTypeAt(SkillItemNullKey, items),
                            ) { index -> itemContent(this, index) }
                        }
                    }
                }
                is SkillsView.Folder -> {
                    val files = folderFiles.value
                    // Unlike the skill list, the folder view shows the spinner whenever a listing
                    // is in progress. An empty folder shows no rows and no hint.
                    if (folderFilesLoading.value) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                    } else {
                        // Opening a file from here passes only the editor state holders, so
                        // viewingFolder keeps its value underneath the editor.
                        val itemContent = FileItemContent(files, scope, editingContent, editingDisplayName, editingSkill)
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            items(
                                count = files.size,
                                key = FileItemKeyAt({ (it as File).absolutePath }, files),
                                contentType = FileItemContentTypeAt(FileItemNullKey, files),
                            ) { index -> itemContent(this, index) }
                        }
                    }
                }
                is SkillsView.Editor -> {
                    // Every keystroke goes straight into editingContent, and nothing reaches the
                    // disk until Save in the top bar. Leaving with back only clears editingSkill,
                    // and the next openEditor replaces editingContent with the file's text.
                    OutlinedTextField(
                        value = editingContent.value ?: "",
                        onValueChange = { editingContent.value = it },
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace, fontSize = 13.sp),
                        modifier = Modifier.fillMaxSize().padding(12.dp)
                    )
                }
            }
        }
    }

    if (showNewDialog.value) {
        // folderName is remembered inside this if, so it is forgotten when the dialog closes and
        // each opening starts with an empty field.
        var folderName by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNewDialog.value = false },
            title = newSkillTitle,
            text = {
                OutlinedTextField(
                    value = folderName,
                    onValueChange = { folderName = it },
                    placeholder = mySkillText,
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    enabled = folderName.isNotBlank(),
                    onClick = {
                        val name = folderName.trim()
                        scope.launch {
                            // The confirm button stays disabled while the field is blank, and the
                            // name is trimmed, so "  my-skill " becomes "my-skill" and "   " can
                            // never be submitted. CreateSkillFlow receives showNewDialog and the
                            // editor state holders, and the value it returns is invoked in this
                            // coroutine.
                            CreateSkillFlow(
                                context, name, showNewDialog, scope, loading, skills,
                                editingContent, editingDisplayName, editingSkill
                            )()
                        }
                    },
                    content = createButtonText
                )
            },
            dismissButton = { TextButton(onClick = { showNewDialog.value = false }, content = newSkillCancelButtonText) }
        )
    }

    // Dismissing, cancelling or tapping grant clears showPermissionDialog, so the dialog is
    // offered at most once each time the screen enters composition. A grant found on resume also
    // hides it through hasPermission.
    if (showPermissionDialog && !hasPermission) {
        AlertDialog(
            onDismissRequest = { showPermissionDialog = false },
            title = permissionTitle,
            text = permissionMessage,
            confirmButton = {
                TextButton(
                    onClick = {
                        showPermissionDialog = false
                        requestAllFilesAccess(context)
                    },
                    content = grantPermissionButtonText
                )
            },
            dismissButton = { TextButton(onClick = { showPermissionDialog = false }, content = cancelButtonText) }
        )
    }
}

/** 列表里的一个技能：名称 + 描述；编辑（文件夹技能先进文件列表）、删除（先确认）。 */
@Composable
internal fun SkillListItem(skill: SkillDirInfo, onOpen: () -> Unit, onDelete: () -> Unit) {
    // confirmDelete is remembered per row, so each skill row owns its own confirmation dialog.
    var confirmDelete by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(skill.displayName, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (skill.description.isNotBlank()) {
                Text(
                    skill.description,
                    fontSize = 12.5.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The edit button and a tap on the row both call onOpen; only the delete button goes
        // through the confirmation below.
        IconButton(onClick = onOpen) { editIcon?.invoke() }
        IconButton(onClick = { confirmDelete = true }) { deleteIcon?.invoke() }
    }
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))

    // Confirming closes the dialog before calling onDelete. The message says either the whole
    // folder or the single file will be removed, depending on isFolder.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除技能") },
            text = { Text("确定删除「${skill.displayName}」？${if (skill.isFolder) "整个文件夹" else "该文件"}会被删除，无法恢复。") },
            confirmButton = {
                TextButton(onClick = { confirmDelete = false; onDelete() }) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = cancelButtonText) }
        )
    }
}

/** 文件夹视图里的一个 .md 文件，点击打开编辑。 */
@Composable
internal fun FileListItem(file: File, onOpen: () -> Unit) {
    // The trailing edit icon has no click handler of its own, so a tap on it falls through to this
    // row's clickable and opens the file.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onOpen)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(file.name, fontSize = 15.sp, modifier = Modifier.weight(1f))
        editIcon?.invoke()
    }
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.25f))
}

/** 是否已有「所有文件访问权限」（针对技能目录所在的存储卷）。 */
private fun hasAllFilesAccess(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
        Environment.isExternalStorageManager(SkillsManager.getSkillsDir(context))

/**
 * Opens the system page for granting this app all-files access. If starting it throws, for example
 * when no activity handles that action, it opens the app's details page in system settings
 * instead. FLAG_ACTIVITY_NEW_TASK allows the start from a context that is not an activity.
 */
private fun requestAllFilesAccess(context: Context) {
    try {
        context.startActivity(
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** 用文件管理器打开技能目录；打不开时提示目录路径。 */
private fun openSkillsDirectory(context: Context) {
    val dir = SkillsManager.getSkillsDir(context)
    try {
        // The content URI uses the authority "<package>.fileprovider". FileProvider throws if the
        // directory lies outside that provider's configured paths, and the throw lands in the
        // catch below.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", dir)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            // The folder MIME type together with the absolute-path extra asks for a file manager
            // that can open folders. The read and write grants let the chosen app use the content
            // URI.
            setDataAndType(uri, "resource/folder")
            putExtra("org.openintents.extra.ABSOLUTE_PATH", dir.absolutePath)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // A chooser is shown instead of a default app. If no app accepts the intent, startActivity
        // throws and the path is shown instead.
        context.startActivity(Intent.createChooser(intent, "用文件管理器打开").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {
        // This runs for any failure above, so the user can still find the directory by its path.
        Toast.makeText(context, dir.absolutePath, Toast.LENGTH_LONG).show()
    }
}
