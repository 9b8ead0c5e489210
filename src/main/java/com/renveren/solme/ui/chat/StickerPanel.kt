package com.renveren.solme.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.local.sticker.StickerConfig
import com.renveren.solme.data.local.sticker.StickerEntity
import com.renveren.solme.data.local.sticker.StickerStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 聊天输入区下方的表情面板：所有表情包的表情（最近用过的在前）。点一下发送（onSendSticker(id, name)，
 * 聊天页接 ChatViewModel.sendStickerFlow），长按弹出该表情的名字与描述。
 */
@Composable
fun StickerPanel(onSendSticker: (String, String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    var stickers by remember { mutableStateOf<List<StickerEntity>>(emptyList()) }
    val menuSticker = remember { mutableStateOf<StickerEntity?>(null) }
    LaunchedEffect(Unit) {
        stickers = withContext(Dispatchers.IO) {
            val all = StickerStore.getStickersByPacks(context, StickerConfig.getOrderedPacks(context).map { it.id })
            val order = StickerConfig.getStickerOrder(context).withIndex().associate { (i, id) -> id to i }
            all.sortedBy { order[it.id] ?: Int.MAX_VALUE }
        }
    }
    val send: (String, String) -> Unit = remember(onSendSticker) {
        { id, name ->
            StickerConfig.moveStickerToFront(context, id)
            onSendSticker(id, name)
        }
    }

    Box(modifier.fillMaxWidth().height(260.dp)) {
        if (stickers.isEmpty()) {
            Text(
                stringResource(R.string.sticker_settings_packs_none),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.align(Alignment.Center),
            )
        } else {
            val item = StickerPanelItem(stickers, send, menuSticker)
            LazyVerticalGrid(
                columns = GridCells.Fixed(4),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(
                    count = stickers.size,
                    key = StickerPanelKey({ it.id }, stickers),
                    contentType = StickerPanelContentType(StickerPanelDefaultKey, stickers),
                ) { index -> item.invoke(this, index) }
            }
        }
    }

    menuSticker.value?.let { sticker ->
        AlertDialog(
            onDismissRequest = { menuSticker.value = null },
            title = { Text(sticker.name) },
            text = { if (sticker.description.isNotBlank()) Text(sticker.description) },
            confirmButton = {
                TextButton(onClick = {
                    menuSticker.value = null
                    send(sticker.id, sticker.name)
                }) { Text("发送") }
            },
            dismissButton = {
                TextButton(onClick = { menuSticker.value = null }) { Text(stringResource(R.string.cancel)) }
            },
        )
    }
}
