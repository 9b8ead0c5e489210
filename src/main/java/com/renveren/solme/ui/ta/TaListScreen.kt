/*
 * Shows TAs in grouped sections and runs a chain of dialogs for editing them. TaListScreen keeps
 * all screen state in remembered MutableStates, and refresh reloads the TA list and then the tag
 * groups on every ON_RESUME. Tapping a row's menu button stores that TA in taMenuFor, which opens
 * the action menu. The rename, move and delete flags then swap the menu for their own dialog while
 * taMenuFor stays set, and on success each dialog clears its flag, closes the menu and calls
 * refresh. Tapping a group header opens a separate rename-group dialog.
 */
package com.renveren.solme.ui.ta

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import coil.compose.AsyncImage
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.model.TagGroup
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TA 页（底部「TA」）：按分组列出全部 TA，点 TA 开始聊天，右侧菜单可重命名、移动分组、
 * 在消息页显示 / 隐藏、停用 / 启用和删除；点分组标题改分组名；右上角「+」创建 TA。
 */
@Composable
fun TaListScreen(onStartChat: (TA) -> Unit, onCreateTa: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tas = remember { mutableStateOf(emptyList<TA>()) }
    val groups = remember { mutableStateOf(emptyList<TagGroup>()) }
    // The TA whose menu is open, where null means no menu; every TA dialog below also needs it to
    // be non-null.
    val taMenuFor = remember { mutableStateOf<TA?>(null) }
    // These three flags choose which sub-dialog replaces the action menu; only one can be set at a
    // time, because the menu that sets them hides as soon as any of them is true.
    val showRename = remember { mutableStateOf(false) }
    val showMoveGroup = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    // The group whose header was tapped, kept apart from taMenuFor so the group dialog can open
    // without a TA menu.
    val renameGroup = remember { mutableStateOf<TagGroup?>(null) }

    // Both loads run in one coroutine so they happen in order: first the TA list, then the tag
    // groups on Dispatchers.IO; each result lands in remembered state and triggers recomposition.
    val refresh: () -> Unit = {
        scope.launch {
            refreshTas(context, tas, taMenuFor)
            withContext(Dispatchers.IO) { loadTagGroups(context, groups) }
        }
    }
    val dismissMenu: () -> Unit = { taMenuFor.value = null }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Refresh is tied to ON_RESUME. A newly added lifecycle observer is brought up to the owner's
    // current state, so a screen that is already resumed gets ON_RESUME at once; that gives both
    // the first load and a reload after returning from another screen.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is keyed on lifecycleOwner, so a new owner gets a fresh observer; the object
        // returned here is what runs when the effect leaves.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "TA",
                modifier = Modifier.weight(1f),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface,
            )
            IconButton(onClick = onCreateTa) { Icon(Icons.Default.Add, contentDescription = "创建 TA") }
        }
        // This placeholder also shows until the first refresh finishes, because tas starts as an
        // empty list.
        if (tas.value.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    "还没有 TA，点右上角「+」创建一位",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                )
            }
        } else {
            // 分组里没有的 groupId 归到默认分组
            val knownIds = groups.value.map { it.id }.toSet()
            // Example: with groups "default" and "work", a TA with groupId "old" lands under
            // TA.DEFAULT_GROUP_ID. Sections are then drawn in groups.value order, so a TA shows
            // only under an id that groups.value contains.
            val byGroup = tas.value.groupBy { if (it.groupId in knownIds) it.groupId else TA.DEFAULT_GROUP_ID }
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                groups.value.forEach { group ->
                    val members = byGroup[group.id].orEmpty()
                    // A group with no TAs gets no header at all.
                    if (members.isEmpty()) return@forEach
                    // The group_ prefix keeps header keys apart from the TA id keys in the same
                    // LazyColumn.
                    item(key = "group_${group.id}") {
                        Text(
                            text = "${group.name} (${members.size})",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { renameGroup.value = group }
                                .padding(horizontal = 20.dp, vertical = 8.dp),
                            fontSize = 13.sp,
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                        )
                    }
                    // groupBy puts each TA into exactly one bucket, so a TA never appears in two
                    // sections under the same key.
                    items(members, key = { it.id }) { ta ->
                        TaRow(ta, onClick = startChatClick(onStartChat, ta), onMenu = selectTaMenu(taMenuFor, ta))
                    }
                }
            }
        }
    }

    val menuTa = taMenuFor.value
    // The menu hides while a sub-dialog is open, but taMenuFor stays set. The sub-dialog still
    // knows its TA, and cancelling it, which clears only its own flag, brings the menu back.
    if (menuTa != null && !showRename.value && !showMoveGroup.value && !showDelete.value) {
        AlertDialog(
            onDismissRequest = dismissMenu,
            title = { Text(menuTa.name) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // The menu is closed before the TA is handed to onStartChat.
                    MenuEntry("发消息") { dismissMenu(); onStartChat(menuTa) }
                    MenuEntry("重命名") { showRename.value = true }
                    MenuEntry("移动分组") { showMoveGroup.value = true }
                    // The label follows hiddenInMessages, and the same flag is passed to
                    // setTaShownAndNotify; its callback closes the menu and reloads the list.
                    MenuEntry(if (menuTa.hiddenInMessages) "在消息页显示" else "在消息页隐藏") {
                        scope.launch { setTaShownAndNotify(context, menuTa, menuTa.hiddenInMessages) { dismissMenu(); refresh() } }
                    }
                    // A disabled TA goes through resetTaAndNotify and an enabled one through
                    // saveArchivedTa; both end by closing the menu and refreshing.
                    MenuEntry(if (menuTa.disabled) "启用" else "停用") {
                        scope.launch {
                            if (menuTa.disabled) resetTaAndNotify(context, menuTa) { dismissMenu(); refresh() }
                            else saveArchivedTa(context, menuTa) { dismissMenu(); refresh() }
                        }
                    }
                    MenuEntry("删除", MaterialTheme.colorScheme.error) { showDelete.value = true }
                }
            },
            confirmButton = { TextButton(onClick = dismissMenu) { Text("取消") } },
        )
    }
    // Each sub-dialog gets its own flag to clear on cancel, dismissMenu to clear taMenuFor on
    // success, and refresh to reload.
    if (menuTa != null && showRename.value) RenameTaDialog(menuTa, showRename, dismissMenu, refresh)
    if (menuTa != null && showMoveGroup.value) MoveTaDialog(menuTa, groups.value, showMoveGroup, dismissMenu, refresh)
    if (menuTa != null && showDelete.value) DeleteTaDialog(menuTa, showDelete, dismissMenu, refresh)
    // This dialog clears renameGroup itself, so it works whether or not a TA menu is open.
    renameGroup.value?.let { group -> RenameGroupDialog(group, renameGroup, refresh) }
}

@Composable
private fun TaRow(ta: TA, onClick: () -> Unit, onMenu: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(start = 20.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar file is checked on disk at each recomposition. An empty or missing path
            // falls back to the first character of the name, which is empty text when the name is
            // empty.
            if (ta.avatarPath.isNotEmpty() && File(ta.avatarPath).exists()) {
                AsyncImage(File(ta.avatarPath), null, Modifier.size(44.dp), contentScale = ContentScale.Crop)
            } else {
                Text(ta.name.take(1), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
            }
        }
        Spacer(Modifier.width(12.dp))
        // With fill = false the name takes only the width it needs, up to the space left, so the
        // status tags sit right after it.
        Text(
            ta.name,
            modifier = Modifier.weight(1f, fill = false),
            fontSize = 16.sp,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Both tags can show at once, each with its own leading gap.
        if (ta.hiddenInMessages) StatusTag("已隐藏")
        if (ta.disabled) StatusTag("已停用")
        // This weighted Spacer takes the leftover width and pushes the menu button to the row's
        // end.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onMenu) { Icon(Icons.Default.MoreVert, contentDescription = "${ta.name} 菜单") }
    }
}

@Composable
private fun StatusTag(text: String) {
    // The leading spacer gives each tag its own gap, so two tags in a row stay apart.
    Spacer(Modifier.width(6.dp))
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        fontSize = 11.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun MenuEntry(text: String, color: Color = Color.Unspecified, onClick: () -> Unit) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        fontSize = 16.sp,
        color = if (color == Color.Unspecified) MaterialTheme.colorScheme.onSurface else color,
    )
}

/** 重命名 TA：名字不能为空，同时改它全部会话的标题。 */
@Composable
private fun RenameTaDialog(ta: TA, showRename: MutableState<Boolean>, onDismiss: () -> Unit, onRenamed: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The name is seeded once from the TA, and edits survive recomposition.
    val name = remember { mutableStateOf(ta.name) }
    // Save is enabled only for a non-blank name, and the name is trimmed before saving, so "  Amy
    // " is saved as "Amy". Cancelling or tapping outside clears only showRename, which brings the
    // TA menu back.
    AlertDialog(
        onDismissRequest = { showRename.value = false },
        title = { Text("重命名") },
        text = {
            OutlinedTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true, label = { Text("名字") })
        },
        confirmButton = {
            TextButton(
                enabled = name.value.isNotBlank(),
                onClick = {
                    val trimmed = name.value.trim()
                    scope.launch { renameTaAndDismiss(context, ta, trimmed, onDismiss, onRenamed, showRename) }
                },
            ) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = { showRename.value = false }) { Text("取消") } },
    )
}

/** 把 TA 移到另一个分组；也可以新建一个分组再移过去。 */
@Composable
private fun MoveTaDialog(
    ta: TA,
    groups: List<TagGroup>,
    showMoveGroup: MutableState<Boolean>,
    onDismiss: () -> Unit,
    onMoved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val newGroupName = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { showMoveGroup.value = false },
        title = { Text("移动到分组") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Tapping any group, including the current one, moves the TA there; the current
                // group is marked with a check.
                groups.forEach { group ->
                    MenuEntry(if (group.id == ta.groupId) "${group.name} ✓" else group.name) {
                        scope.launch { moveTaAndDismiss(context, ta, group, onDismiss, onMoved, showMoveGroup) }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newGroupName.value,
                        onValueChange = { newGroupName.value = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        placeholder = { Text("新分组名") },
                    )
                    // A new group gets a random UUID id and a sortOrder one above the largest
                    // existing one, or 1 when the list is empty. With orders 0 and 3 it gets 4.
                    TextButton(
                        enabled = newGroupName.value.isNotBlank(),
                        onClick = {
                            val group = TagGroup(
                                id = UUID.randomUUID().toString(),
                                name = newGroupName.value.trim(),
                                sortOrder = (groups.maxOfOrNull { it.sortOrder } ?: 0) + 1,
                            )
                            scope.launch {
                                // The group is saved on IO first, so it is stored before the TA is
                                // moved into it.
                                withContext(Dispatchers.IO) { DataStore.saveTagGroup(context, group) }
                                moveTaAndDismiss(context, ta, group, onDismiss, onMoved, showMoveGroup)
                            }
                        },
                    ) { Text("新建") }
                }
            }
        },
        confirmButton = { TextButton(onClick = { showMoveGroup.value = false }) { Text("取消") } },
    )
}

/** 删除 TA：可选同时删除工作区（人格、记忆、聊天记录库）和附属数据（背景、签名、定时任务、圈子等）。 */
@Composable
private fun DeleteTaDialog(ta: TA, showDelete: MutableState<Boolean>, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // By default the workspace is kept and the attached data is deleted.
    val deleteWorkspace = remember { mutableStateOf(false) }
    val deleteAttached = remember { mutableStateOf(true) }
    // Once set, deleting blocks outside taps, the cancel button and a second delete tap while the
    // coroutine runs.
    val deleting = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!deleting.value) showDelete.value = false },
        title = { Text("删除 ${ta.name}？") },
        text = {
            Column {
                Text("TA 和它的会话会被删除，无法恢复。")
                CheckRow("同时删除工作区文件", deleteWorkspace)
                CheckRow("同时删除背景、签名、定时任务等附属数据", deleteAttached)
            }
        },
        confirmButton = {
            TextButton(
                enabled = !deleting.value,
                onClick = {
                    deleting.value = true
                    scope.launch {
                        // The checkbox values are read at tap time. On completion the dialog
                        // closes, dismissMenu clears taMenuFor, and refresh reloads the list.
                        deleteTaAndNotify(context, ta, deleteWorkspace.value, deleteAttached.value) {
                            showDelete.value = false
                            onDismiss()
                            onDeleted()
                        }
                    }
                },
            ) { Text("删除", color = MaterialTheme.colorScheme.error) }
        },
        dismissButton = { TextButton(enabled = !deleting.value, onClick = { showDelete.value = false }) { Text("取消") } },
    )
}

@Composable
internal fun CheckRow(text: String, checked: MutableState<Boolean>) {
    // The row click and the Checkbox both write the same state, so tapping the text or the box
    // toggles it.
    Row(
        Modifier.fillMaxWidth().clickable { checked.value = !checked.value },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked.value, onCheckedChange = { checked.value = it })
        Text(text, fontSize = 14.sp)
    }
}

/** 改分组名（名字照原样保存）。 */
@Composable
private fun RenameGroupDialog(group: TagGroup, renameGroup: MutableState<TagGroup?>, onSaved: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The field is seeded once from the group's current name.
    val name = remember { mutableStateOf(group.name) }
    AlertDialog(
        onDismissRequest = { renameGroup.value = null },
        title = { Text("分组名") },
        text = { OutlinedTextField(value = name.value, onValueChange = { name.value = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // The new name is written on IO, then renameGroup is cleared to close the
                    // dialog and onSaved reloads the list.
                    withContext(Dispatchers.IO) { saveTagGroupName(context, group, name.value) }
                    renameGroup.value = null
                    onSaved()
                }
            }) { Text("保存") }
        },
        dismissButton = {
            Row {
                // Deleting a group moves its TAs into the default group, which itself stays.
                if (group.id != "default") {
                    // This button is shown only when the group id is not the literal "default".
                    TextButton(onClick = {
                        scope.launch {
                            // The group is deleted on IO, then the dialog closes and the list
                            // reloads, in the same order as save.
                            withContext(Dispatchers.IO) { DataStore.deleteTagGroup(context, group.id) }
                            renameGroup.value = null
                            onSaved()
                        }
                    }) { Text("删除分组", color = MaterialTheme.colorScheme.error) }
                }
                TextButton(onClick = { renameGroup.value = null }) { Text("取消") }
            }
        },
    )
}
