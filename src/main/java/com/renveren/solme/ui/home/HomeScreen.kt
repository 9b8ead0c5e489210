package com.renveren.solme.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredHeight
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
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
import coil.compose.AsyncImage
import java.io.File
import kotlin.math.roundToInt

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

    // 消息页背景（设置 → 消息页背景）：顶部横幅里显示，可上下拖动选取显示的部分
    val backdropPath = remember { mutableStateOf(HomePrefs.getBackdropPath(context)) }
    val backdropRatio = remember { mutableStateOf(HomePrefs.getBackdropRatio(context)) }
    val backdropBlur = remember { mutableStateOf(HomePrefs.isBlurEnabled(context)) }
    val dragOffsetFraction = remember { mutableStateOf(HomePrefs.getBackdropOffset(context)) }
    val backdropDragging = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        HomePrefs.changes.collect {
            backdropPath.value = HomePrefs.getBackdropPath(context)
            backdropRatio.value = HomePrefs.getBackdropRatio(context)
            backdropBlur.value = HomePrefs.isBlurEnabled(context)
            dragOffsetFraction.value = HomePrefs.getBackdropOffset(context)
        }
    }
    DisposableEffect(Unit) {
        BackdropDisposable(context, backdropDragging, backdropRatio, dragOffsetFraction)
    }

    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        val path = backdropPath.value
        if (path != null && backdropRatio.value > 0f) {
            HomeBackdrop(path, backdropRatio.value, backdropBlur.value, dragOffsetFraction, backdropDragging) {
                HomePrefs.setBackdropOffset(context, dragOffsetFraction.value)
            }
        } else {
            HomeTitle(Modifier.padding(start = 20.dp, top = 16.dp, bottom = 12.dp))
        }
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
                backdropActive = backdropDragging.value,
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

@Composable
private fun HomeTitle(modifier: Modifier, color: Color = MaterialTheme.colorScheme.onSurface) {
    Text(
        text = "Solme",
        modifier = modifier,
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        color = color,
    )
}

/**
 * 顶部 180dp 的背景横幅：图片按宽铺满，高为宽 × ratio；上下拖动改变显示位置（占可拖动范围的比例），
 * 松手后 onDragEnd 保存。羽化开启时底边渐隐到列表底色。
 */
@Composable
private fun HomeBackdrop(
    path: String,
    ratio: Float,
    feather: Boolean,
    offsetFraction: MutableState<Float>,
    dragging: MutableState<Boolean>,
    onDragEnd: () -> Unit,
) {
    val surface = MaterialTheme.colorScheme.surface
    BoxWithConstraints(Modifier.fillMaxWidth().height(180.dp).clipToBounds()) {
        val bannerPx = constraints.maxHeight.toFloat()
        val imageHeightPx = constraints.maxWidth * ratio
        val rangePx = (imageHeightPx - bannerPx).coerceAtLeast(0f)
        val imageHeight = with(LocalDensity.current) { imageHeightPx.toDp() }
        AsyncImage(
            model = File(path),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .requiredHeight(imageHeight)
                .align(Alignment.TopStart)
                // requiredHeight centres a taller image, so the offset starts from half the range
                .offset { IntOffset(0, (rangePx / 2f - rangePx * offsetFraction.value).roundToInt()) }
                .draggable(
                    orientation = Orientation.Vertical,
                    enabled = rangePx > 0f,
                    state = rememberDraggableState { delta ->
                        offsetFraction.value = (offsetFraction.value - delta / rangePx).coerceIn(0f, 1f)
                    },
                    onDragStarted = { dragging.value = true },
                    onDragStopped = {
                        dragging.value = false
                        onDragEnd()
                    },
                ),
            contentScale = ContentScale.Crop,
        )
        if (feather) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, surface)))
            )
        }
        HomeTitle(Modifier.align(Alignment.BottomStart).padding(start = 20.dp, bottom = 12.dp), Color.White)
    }
}
