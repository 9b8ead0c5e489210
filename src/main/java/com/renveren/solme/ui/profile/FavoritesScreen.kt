/*
 * Lists favorited messages from FavoriteStore and lets each one be opened or deleted. The
 * favorites list lives in a MutableState, and the conversations and TAs are loaded once into
 * id-keyed maps. The screen passes all of them to FavoritesItemContent, whose result the
 * LazyColumn calls per index. FavoriteItem resolves each row's sender, avatar and title from those
 * maps, falling back to data stored on the favorite itself. refreshFavorites and favoriteChatRoute
 * re-read the store on each call instead of using the screen's state.
 */
package com.renveren.solme.ui.profile

import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.FavoriteStore
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.Favorite
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.user.UserProfileManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 我的收藏：FavoriteStore 中的收藏消息，新的在前。点一条回调 [onOpenDetail]（收藏 id），
 * 删除先确认。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(
    onBack: () -> Unit,
    onOpenDetail: (String) -> Unit,
) {
    val context = LocalContext.current
    // Keeping the list in a MutableState means that assigning a new list, for example through
    // refreshFavorites, recomposes the screen.
    val favorites = remember { mutableStateOf(FavoriteStore.getAll(context)) }
    // Both maps are built once per screen lifetime with no keys, so edits to conversations or TAs
    // elsewhere show only after the screen is recreated. If ids repeat, associateBy keeps the last
    // entry.
    val conversationMap = remember { DataStore.getAllConversations(context).associateBy { it.id } }
    val taMap = remember { DataStore.getAllTAs(context).associateBy { it.id } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.favorites_title)) },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } }
            )
        }
    ) { padding ->
        val items = favorites.value
        // An empty store shows the empty state instead of the list, inside the same Scaffold
        // padding.
        if (items.isEmpty()) {
            EmptyFavoritesContent(padding)
        } else {
            val itemContent = FavoritesItemContent(items, onOpenDetail, context, conversationMap, taMap, favorites)
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys come from each favorite's id, which must be unique within the list because
                // Compose lazy lists reject repeated keys.
                items(
                    count = items.size,
                    key = FavoritesKeySelector({ it.id }, items),
                    contentType = FavoritesContentTypeSelector(FavoritesNoContentType, items),
                ) { i -> itemContent(this, i) }
            }
        }
    }
}

/** 收藏 [favoriteId] 所在对话的聊天路由；收藏已不存在时为 null。 */
fun favoriteChatRoute(context: Context, favoriteId: String): String? =
    FavoriteStore.getAll(context).find { it.id == favoriteId }?.let { "chat/${it.conversationId}" }

/** 从 FavoriteStore 重新读取收藏列表。 */
fun refreshFavorites(context: Context, state: MutableState<List<Favorite>>) {
    // A new list instance is assigned, which makes readers of the state recompose.
    state.value = FavoriteStore.getAll(context)
}

/**
 * 一条收藏：发送者（我 / TA）、时间、所在对话和消息内容；删除图标弹出确认框，确认后 [onRemove]。
 */
@Composable
fun FavoriteItem(
    favorite: Favorite,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    conversationMap: Map<String, Conversation>,
    taMap: Map<String, TA>,
) {
    val context = LocalContext.current
    var showDelete by remember { mutableStateOf(false) }
    // A missing conversation leaves both conversation and ta null. The chain then falls back to
    // the title stored on the favorite, so deleted chats still show a name.
    val conversation = conversationMap[favorite.conversationId]
    val ta = conversation?.taId?.let { taMap[it] }
    val conversationTitle = ta?.name ?: conversation?.title ?: favorite.conversationTitle
    // Only the exact role "user" counts as the user. Any other role is shown as the TA.
    val isUser = favorite.role == "user"
    val senderName = if (isUser) stringResource(R.string.message_role_user) else conversationTitle
    // The user avatar is read once per item and not refreshed while the item stays composed.
    val userAvatar = remember { UserProfileManager.getAvatarUri(context) }
    // The elvis applies only to the TA branch: a TA with no avatar path gets an empty string and
    // so the letter fallback.
    val avatarPath = if (isUser) userAvatar else ta?.avatarPath ?: ""
    // The format uses the device locale and is rebuilt only when createdAt changes.
    val time = remember(favorite.createdAt) {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(favorite.createdAt))
    }
    val shape = RoundedCornerShape(14.dp)

    // No end padding is set here so the delete button can sit near the edge. The message text adds
    // its own 14dp end padding.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .padding(start = 14.dp, top = 10.dp, bottom = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(24.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) {
                // The image is used only when the path is non-empty and the file exists. Otherwise
                // the first character of the sender name is shown.
                if (avatarPath.isNotEmpty() && File(avatarPath).exists()) {
                    AsyncImage(model = File(avatarPath), contentDescription = null, modifier = Modifier.size(24.dp), contentScale = ContentScale.Crop)
                } else {
                    Text(senderName.take(1), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurface)
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(senderName, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // User rows add the conversation title because their sender name is generic. TA
                // rows already show that title as the sender.
                Text(if (isUser) "$time · $conversationTitle" else time, fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            IconButton(onClick = { showDelete = true }) { DeleteIcon() }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            favorite.content,
            modifier = Modifier.padding(end = 14.dp),
            fontSize = 14.sp,
            color = MaterialTheme.colorScheme.onSurface,
            lineHeight = 20.sp,
            maxLines = 8,
            overflow = TextOverflow.Ellipsis,
        )
    }

    // Confirm hides the dialog first and then calls onRemove. Cancel or dismissing removes
    // nothing.
    if (showDelete) {
        AlertDialog(
            onDismissRequest = { showDelete = false },
            icon = { DeleteDialogIcon() },
            title = { FavoritesDeleteTitle() },
            text = { FavoritesDeleteConfirm() },
            confirmButton = {
                TextButton(onClick = { showDelete = false; onRemove() }) { DeleteButtonLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) { CancelButtonLabel() }
            },
        )
    }
}
