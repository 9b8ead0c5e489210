/*
 * Lets the user manage sticker packs in two views: with no pack open it lists every pack with its
 * sticker count, and once a pack is opened it shows that pack's stickers in a four-column grid.
 * Every read and write goes through StickerStore on the IO dispatcher. After each change the
 * handler increments one shared refresh counter, which re-runs the loading effects so the list,
 * the counts and the grid are read again. Each dialog is driven by a boolean or nullable state
 * holder: setting the holder shows the dialog and clearing it hides it. Back navigation first
 * closes an open pack before leaving the screen.
 */
package com.renveren.solme.ui.settings

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renveren.solme.R
import com.renveren.solme.data.local.sticker.StickerEntity
import com.renveren.solme.data.local.sticker.StickerPackEntity
import com.renveren.solme.data.local.sticker.StickerStore
import com.renveren.solme.ui.theme.LocalSolmeColors
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 表情包管理（路由 sticker_packs，从表情包设置进入）：表情包列表可新建、重命名、删除；
 * 点开一个包显示其表情网格，可导入图片（每包最多 StickerStore.MAX_STICKERS_PER_PACK 张），
 * 点表情编辑名称与描述或删除。全部经 StickerStore。
 */
@Composable
fun StickerPackListScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    // Coroutines launched from click and result callbacks belong to this composition, so they are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Bumped after every change, so the packs, counts and stickers are read again.
    val refreshKey = remember { mutableIntStateOf(0) }
    // Filled only by the refresh effect. The counts come from grouping stickers by packId, so a
    // pack with no stickers has no key at all; for example, packs A and B with stickers only in A
    // give {A: n}.
    var packs by remember { mutableStateOf<List<StickerPackEntity>>(emptyList()) }
    val stickerCounts = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Chooses which of the two views is drawn; null means the pack list.
    val openPack = remember { mutableStateOf<StickerPackEntity?>(null) }
    // Replaced as a whole each time the open pack's stickers are loaded.
    var stickers by remember { mutableStateOf<List<StickerEntity>>(emptyList()) }
    val showCreate = remember { mutableStateOf(false) }
    // Each non-null holder both shows its dialog and carries the item that dialog acts on.
    val packToRename = remember { mutableStateOf<StickerPackEntity?>(null) }
    val packToDelete = remember { mutableStateOf<StickerPackEntity?>(null) }
    val stickerToEdit = remember { mutableStateOf<StickerEntity?>(null) }

    // Keyed on the counter alone, so it runs once on entry and again after every bump. One query
    // over all pack ids gives both the list and the per-pack counts.
    LaunchedEffect(refreshKey.intValue) {
        withContext(Dispatchers.IO) {
            val all = StickerStore.getAllPacks(context)
            val counts = StickerStore.getStickersByPacks(context, all.map { it.id }).groupBy { it.packId }.mapValues { it.value.size }
            packs = all
            stickerCounts.value = counts
        }
    }
    // Keyed on both the open pack and the counter, so it reloads when another pack is opened and
    // after any change. With no pack open it returns without touching the sticker list.
    LaunchedEffect(openPack.value, refreshKey.intValue) {
        val pack = openPack.value ?: return@LaunchedEffect
        stickers = withContext(Dispatchers.IO) { StickerStore.getStickersByPacks(context, listOf(pack.id)) }
    }

    // GetMultipleContents returns every picked image URI, or an empty list when the picker is
    // cancelled, and that case is ignored. The open pack is read when the result arrives, not when
    // the picker was launched.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        val pack = openPack.value ?: return@rememberLauncherForActivityResult
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            val imported = withContext(Dispatchers.IO) { StickerStore.importStickers(context, pack.id, uris) }
            // A negative result is read as the pack already being full; any other value, including
            // 0, is shown as a count. For example, 3 shows "已导入 3 张" and -1 shows the full message
            // with MAX_STICKERS_PER_PACK.
            val message = if (imported < 0) "表情包已满（最多 ${StickerStore.MAX_STICKERS_PER_PACK} 张）" else "已导入 $imported 张"
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            // Bumped in the full case as well, so both the grid and the pack counts are read
            // again.
            refreshKey.intValue++
        }
    }

    // Shared by the top bar arrow and system back: inside a pack it returns to the list, and on
    // the list it calls onBack.
    val goBack: () -> Unit = { if (openPack.value != null) openPack.value = null else onBack() }
    // Enabled only while a pack is open. On the list view, system back is left to whatever handles
    // it outside this screen.
    BackHandler(enabled = openPack.value != null) { goBack() }

    Scaffold(
        topBar = {
            SettingsSubTopBar(
                title = openPack.value?.name ?: "表情包管理",
                onBack = goBack,
                trailingIcons = {
                    if (openPack.value == null) {
                        // The trailing action follows the view: create a pack on the list, import
                        // images inside a pack.
                        IconButton(onClick = { showCreate.value = true }) {
                            Icon(Icons.Default.Add, contentDescription = "新建表情包")
                        }
                    } else {
                        IconButton(onClick = { importLauncher.launch("image/*") }) {
                            Icon(Icons.Default.AddPhotoAlternate, contentDescription = "导入图片")
                        }
                    }
                }
            )
        },
        containerColor = colors.pageBg
    ) { pv ->
        Box(modifier = Modifier.fillMaxSize().padding(pv)) {
            val pack = openPack.value
            if (pack == null) {
                if (packs.isEmpty()) {
                    Text(
                        "还没有表情包，点右上角 + 新建",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else {
                    // The lambda passed here sets the open pack to the pack it receives, which
                    // switches this Box to the grid branch on the next composition.
                    val itemContent = StickerPackListItemContent(
                        packs, { openPack.value = it }, stickerCounts, packToRename, packToDelete
                    )
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(
                            count = packs.size,
                            key = PackListKeyLookup({ (it as StickerPackEntity).id }, packs),
                            contentType = PackListContentTypeLookup(PackListNoContentType, packs),
                        ) { index -> itemContent(this, index) }
                    }
                }
            } else {
                if (stickers.isEmpty()) {
                    Text(
                        "还没有表情，点右上角导入图片",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.align(Alignment.Center)
                    )
                } else {
                    // The grid cells get the sticker list and the edit holder; setting the holder
                    // opens the edit dialog further down.
                    val itemContent = StickerGridItemContent(stickers, stickerToEdit)
                    // Four fixed columns with 12 dp outer padding and 8 dp gaps. Each cell is made
                    // square by StickerGridItem.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(4),
                        contentPadding = PaddingValues(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.fillMaxSize()
                    ) {
                        items(
                            count = stickers.size,
                            key = DetailGridKeyLookup({ (it as StickerEntity).id }, stickers),
                            contentType = DetailGridContentTypeLookup(DetailGridNoContentType, stickers),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
    }

    // The dialog stays open until createPack returns a pack. A null result is taken as a name
    // clash and only shows a toast, so the user can change the name and confirm again.
    if (showCreate.value) {
        PackNameDialog(
            title = "新建表情包",
            initial = "",
            onDismiss = { showCreate.value = false },
            onConfirm = { name ->
                scope.launch {
                    val created = withContext(Dispatchers.IO) { StickerStore.createPack(context, name) }
                    if (created == null) {
                        Toast.makeText(context, "已有同名表情包", Toast.LENGTH_SHORT).show()
                    } else {
                        showCreate.value = false
                        refreshKey.intValue++
                    }
                }
            }
        )
    }

    // Follows the same flow as creating a pack: renamePack returning false keeps the dialog open
    // with the typed name.
    packToRename.value?.let { pack ->
        PackNameDialog(
            title = "重命名表情包",
            initial = pack.name,
            onDismiss = { packToRename.value = null },
            onConfirm = { name ->
                scope.launch {
                    val ok = withContext(Dispatchers.IO) { StickerStore.renamePack(context, pack.id, name) }
                    if (!ok) {
                        Toast.makeText(context, "已有同名表情包", Toast.LENGTH_SHORT).show()
                    } else {
                        packToRename.value = null
                        refreshKey.intValue++
                    }
                }
            }
        )
    }

    // The holder is cleared before the delete is launched, so the dialog closes at once. The list
    // and counts refresh only after the delete returns.
    packToDelete.value?.let { pack ->
        AlertDialog(
            onDismissRequest = { packToDelete.value = null },
            title = { Text("删除表情包") },
            text = { Text("删除「${pack.name}」及其中所有表情？") },
            confirmButton = {
                TextButton(onClick = {
                    packToDelete.value = null
                    scope.launch {
                        withContext(Dispatchers.IO) { StickerStore.deletePack(context, pack.id) }
                        refreshKey.intValue++
                    }
                }) { Text("删除", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { packToDelete.value = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }

    // The text state is keyed on the sticker id. Opening a different sticker therefore starts from
    // that sticker's stored name and description, not from the last sticker's edits.
    stickerToEdit.value?.let { sticker ->
        var name by remember(sticker.id) { mutableStateOf(sticker.name) }
        var description by remember(sticker.id) { mutableStateOf(sticker.description) }
        AlertDialog(
            onDismissRequest = { stickerToEdit.value = null },
            title = { Text("编辑表情") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("名称") }, singleLine = true)
                    OutlinedTextField(value = description, onValueChange = { description = it }, label = { Text("描述（供 TA 选择表情时参考）") })
                    // Deleting from inside the edit dialog closes it first and discards any
                    // unsaved changes to the name and description.
                    TextButton(onClick = {
                        stickerToEdit.value = null
                        scope.launch {
                            withContext(Dispatchers.IO) { StickerStore.deleteSticker(context, sticker.id) }
                            refreshKey.intValue++
                        }
                    }) { Text("删除表情", color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = name.isNotBlank(),
                    onClick = {
                        stickerToEdit.value = null
                        scope.launch {
                            // Save is enabled only for a non-blank name. Both fields are trimmed
                            // before storing, so " cat " is saved as "cat" and a description of
                            // only spaces becomes empty.
                            withContext(Dispatchers.IO) { StickerStore.updateStickerMeta(context, sticker.id, name.trim(), description.trim()) }
                            refreshKey.intValue++
                        }
                    }
                ) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { stickerToEdit.value = null }) { Text(stringResource(R.string.cancel)) } }
        )
    }
}

/** 新建 / 重命名表情包时输入名称；空白名称不能确认。 */
@Composable
private fun PackNameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The typed name starts from initial and is kept across recompositions while the dialog is
    // shown.
    var name by remember { mutableStateOf(initial) }
    // Confirm passes the trimmed name, so "  Cats " arrives as "Cats". Closing is left to the
    // caller, which hides the dialog only on success.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, placeholder = { Text("表情包名称") }, singleLine = true)
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = { onConfirm(name.trim()) }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** 表情包列表的一行：名称与表情数；点开看表情，右侧重命名、删除。 */
@Composable
fun StickerPackRow(
    pack: StickerPackEntity,
    stickerCount: Int,
    onClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Tapping anywhere on the row opens the pack. The two trailing icon buttons are separate click
    // targets for rename and delete.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Icon(
            Icons.Default.EmojiEmotions,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        // weight(1f) gives the text column all the width left after the icon and buttons. A long
        // name is cut to one line with an ellipsis rather than pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(pack.name, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The count line is the sticker_pack_count string resource formatted with
            // stickerCount.
            Text(
                stringResource(R.string.sticker_pack_count, stickerCount),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(onClick = onRename) { Icon(Icons.Default.Edit, contentDescription = "重命名") }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "删除") }
    }
}

/** 表情网格的一格：图片与名称，点击编辑。 */
@Composable
fun StickerGridItem(sticker: StickerEntity, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The image is loaded directly from the sticker's file path. It fills the cell width,
        // aspectRatio(1f) makes it square, and its corners are clipped to 8 dp.
        AsyncImage(
            model = File(sticker.filePath),
            contentDescription = sticker.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(8.dp))
        )
        // Long names are cut to one line so every cell keeps the same height.
        Text(sticker.name, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
