/*
 * Draws one swipeable conversation row over a hidden strip of three equal action cells at its
 * right edge. A horizontal drag moves the row through an Animatable offset, driven by the helpers
 * dragOffset, animateOffsetTo and settleOffsetAfterRelease. On release the row either snaps open
 * to the full strip width or closes. The disabled flag and the avatar path are loaded on the IO
 * dispatcher for each conversation value. Taps and press feedback come through a second pointer
 * input, separate from the drag input.
 */
package com.renveren.solme.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Conversation
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 左滑露出的操作区宽度：置顶、停用、删除三个按钮。 */
private val ActionWidth = 216.dp

/**
 * 消息页的一行会话：头像、标题、最后一条消息、时间与未读数；置顶行底色略深。
 * 左滑露出「置顶 / 停用 / 删除」，点击打开会话（已滑开时先收起）。
 * dragging 为 true（主页背景正被拖动）时收起并不响应左滑。
 */
@Composable
fun ConversationListItem(
    conversation: Conversation,
    onClick: () -> Unit,
    onPin: () -> Unit,
    onLock: () -> Unit,
    onDelete: () -> Unit,
    dragging: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Strip width in pixels, so the release threshold and the open position are in the same unit
    // as the offset.
    val actionWidthPx = with(LocalDensity.current) { ActionWidth.toPx() }
    // Keyed on the conversation id, so a row that now shows another conversation starts closed at
    // 0 instead of keeping the previous swipe.
    val offsetX = remember(conversation.id) { Animatable(0f) }
    // Passed to holdInteractionPressed from onPress; while true the row uses the darker
    // surfaceVariant background.
    val pressed = remember { mutableStateOf(false) }
    // Starts as false and is re-read whenever the conversation value changes; until the IO read
    // finishes, the row shows the enable-side label "停用" and no lock icon.
    val disabled = produceState(false, conversation) {
        value = withContext(Dispatchers.IO) { DataStore.isConversationDisabled(context, conversation.id) }
    }
    // Seeded from AvatarPathCache so a cached path shows at once. On a cache miss it starts empty,
    // which ConversationAvatar draws as the title's first character, until resolveAvatarPath
    // returns from the IO dispatcher.
    val avatarPath = produceState(AvatarPathCache.peek(conversation.id, conversation.avatarEmoji) ?: "", conversation) {
        value = withContext(Dispatchers.IO) { resolveAvatarPath(context, conversation) }
    }

    // Restarts each time dragging changes; when the home background starts being dragged, an open
    // row is closed.
    LaunchedEffect(dragging) {
        if (dragging) settleOffsetAfterRelease(offsetX)
    }

    // The action strip and the row overlap in this 72dp Box; the row is drawn last, so it covers
    // the actions until it slides left.
    Box(Modifier.fillMaxWidth().height(72.dp)) {
        // 操作区，在行下面，左滑后露出
        Row(Modifier.align(Alignment.CenterEnd).width(ActionWidth).fillMaxHeight()) {
            // Each action runs its callback first and then launches the close animation, so the
            // row does not stay open after the action.
            RowAction(if (conversation.isPinned) "取消置顶" else "置顶", Color(0xFF8E8E93)) {
                onPin()
                scope.launch { settleOffsetAfterRelease(offsetX) }
            }
            // The label follows the separately loaded disabled flag, not a field of the
            // conversation.
            RowAction(if (disabled.value) "启用" else "停用", Color(0xFFFF9500)) {
                onLock()
                scope.launch { settleOffsetAfterRelease(offsetX) }
            }
            RowAction("删除", Color(0xFFFF3B30)) {
                onDelete()
                scope.launch { settleOffsetAfterRelease(offsetX) }
            }
        }
        // Pinned rows already use the pressed colour, so pressing a pinned row shows no colour
        // change.
        val rowColor = if (conversation.isPinned || pressed.value) {
            MaterialTheme.colorScheme.surfaceVariant
        } else {
            MaterialTheme.colorScheme.surface
        }
        // offset comes before background, so the background moves with the row and uncovers the
        // actions underneath.
        Row(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .fillMaxWidth()
                .fillMaxHeight()
                .background(rowColor)
                .pointerInput(conversation.id, dragging) {
                    // Keyed on dragging, so the input restarts when dragging changes; while it is
                    // true no drag detector is installed and swipes do nothing to the row.
                    if (!dragging) {
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                scope.launch {
                                    // Releasing past half the strip width snaps fully open. For
                                    // example, with a 648px strip (216dp at density 3), an offset
                                    // of -330 opens to -648, while -300 closes to 0.
                                    if (offsetX.value < -actionWidthPx / 2) animateOffsetTo(offsetX, -actionWidthPx)
                                    else settleOffsetAfterRelease(offsetX)
                                }
                            },
                            onDragCancel = { scope.launch { settleOffsetAfterRelease(offsetX) } },
                        ) { change, dragAmount ->
                            change.consume()
                            // Each drag delta launches its own coroutine; the change is consumed
                            // first so other gesture handlers do not act on it.
                            scope.launch { dragOffset(offsetX, dragAmount, actionWidthPx) }
                        }
                    }
                }
                .pointerInput(conversation.id) {
                    // Kept apart from the drag input and keyed only on the id, so taps still work
                    // while dragging is true. A tap on an open row only closes it; onClick fires
                    // only when the offset is exactly 0.
                    detectTapGestures(
                        onPress = { holdInteractionPressed(pressed, it) },
                        onTap = {
                            if (offsetX.value != 0f) scope.launch { settleOffsetAfterRelease(offsetX) }
                            else onClick()
                        },
                    )
                }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The path may still be the cached or empty seed until the IO lookup completes.
            ConversationAvatar(avatarPath.value, conversation.title)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the 48dp avatar and the
            // 12dp spacer.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // fill = false lets a short title take only its own width, so the lock icon
                    // sits right after it; a long title is cut with an ellipsis on one line.
                    Text(
                        text = conversation.title,
                        modifier = Modifier.weight(1f, fill = false),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (disabled.value) {
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            Icons.Filled.Lock,
                            contentDescription = "已停用",
                            modifier = Modifier.size(13.dp),
                            tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
                        )
                    }
                    // This flexible spacer pushes the time to the right edge whatever the title's
                    // length.
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = formatConversationTime(conversation.updatedAt),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    )
                }
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = conversation.lastMessage,
                        modifier = Modifier.weight(1f),
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge shows only for counts above zero; zero or a negative count shows
                    // nothing.
                    if (conversation.unreadCount > 0) {
                        Spacer(Modifier.width(8.dp))
                        UnreadBadge(conversation.unreadCount)
                    }
                }
            }
        }
    }
}

/**
 * One cell of the action strip; weight(1f) splits the 216dp strip into three 72dp cells, and the
 * tap detector is rebuilt when the onClick lambda changes.
 */
@Composable
private fun RowScope.RowAction(label: String, color: Color, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .background(color)
            .pointerInput(onClick) { detectTapGestures(onTap = { onClick() }) },
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, fontSize = 14.sp)
    }
}

/** 48dp 圆形头像；没有头像文件时显示标题首字。 */
@Composable
private fun ConversationAvatar(path: String, title: String) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // A non-empty path loads that file, cropped to fill the circle; otherwise the title's
        // first character is shown, or no text for an empty title.
        if (path.isNotEmpty()) {
            AsyncImage(
                model = File(path),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                contentScale = ContentScale.Crop,
            )
        } else {
            Text(
                text = title.take(1),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}

@Composable
private fun UnreadBadge(count: Int) {
    // The minimum width equals the height, so a single digit makes a circle, and longer text
    // stretches it into a pill with 9dp rounded ends.
    Box(
        modifier = Modifier
            .widthIn(min = 18.dp)
            .height(18.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFFFF3B30))
            .padding(horizontal = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
        // For example, 150 shows "99+", while 99 shows "99".
        Text(if (count > 99) "99+" else count.toString(), color = Color.White, fontSize = 11.sp)
    }
}

/** 今天显示时刻，昨天显示「昨天」，今年显示月日，更早显示年月日。 */
private fun formatConversationTime(time: Long): String {
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { timeInMillis = time }
    val sameYear = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
    // The day-of-year difference is only used within the same year. A time from 31 December seen
    // on 1 January falls to the full date, not to "yesterday", and a time later than now gets a
    // negative difference and shows as MM-dd.
    val dayDiff = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR)
    val pattern = when {
        sameYear && dayDiff == 0 -> "HH:mm"
        // The return inside the when leaves the function at once, so the fixed yesterday label
        // skips the formatter.
        sameYear && dayDiff == 1 -> return "昨天"
        sameYear -> "MM-dd"
        else -> "yyyy-MM-dd"
    }
    // A new formatter is built on each call and uses the device's default locale and time zone.
    return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))
}
