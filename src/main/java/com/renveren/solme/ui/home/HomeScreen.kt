package com.renveren.solme.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.model.Conversation

/**
 * 消息页（底部「消息」）：全部会话，置顶在前、其余按更新时间倒序，隐藏 TA 的会话不显示。
 * 回到前台时重读；会话变更事件到来时按 id 局部更新（无 id 时稍后整体重读）。
 */
@Composable
fun HomeScreen(onOpenConversation: (Conversation) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 先显示上次的列表，避免返回本页时闪空
    val conversations = remember { mutableStateOf(ConversationsSnapshot.list) }
    val onDataChanged: () -> Unit = { ConversationsSnapshot.list = conversations.value }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) reload(scope, onDataChanged, context, conversations)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(Unit) {
        DataChangeNotifier.conversationChanged.collect { change ->
            val changeId = change.conversationId
            if (changeId == null) reloadAfterDelay(onDataChanged, context, conversations)
            else upsertConversation(onDataChanged, context, changeId, scope, conversations)
        }
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        Text(
            text = "Solme",
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 12.dp),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        val items = conversations.value
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                Text(
                    text = "还没有会话\n去「TA」页添加一位 TA，开始聊天吧",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    fontSize = 14.sp,
                )
            }
        } else {
            val itemContent = ConversationItemContent(
                items = items,
                onOpenConversation = onOpenConversation,
                coroutineScope = scope,
                context = context,
                onDataChanged = onDataChanged,
                backdropActive = false,
                conversations = conversations,
            )
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(
                    count = items.size,
                    key = { index -> items[index].id },
                    contentType = ContentTypeAt(NullContentType, items),
                ) { index ->
                    itemContent.Content(this, index)
                }
            }
        }
    }
}
