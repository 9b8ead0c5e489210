/*
 * MomentCard lays out one moment as an avatar plus a content column. It changes no data itself:
 * every action is handed back through the callbacks, and liked, displayName and liveTaName are
 * decided by the caller. The body text is built by circleAnnotatedText from the content, the TA
 * name set and the bracket settings, and rebuilt only when one of those or the theme colors
 * change. CircleAvatar and formatMomentTime are shared with the interaction row and the detail
 * screen.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renveren.solme.R
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 圈子里的一条动态：头像、名字（TA 改过名时附 @现在的名字）、正文、时间，点赞 / 评论按钮，
 * 下面是点赞的人和最近几条评论。点卡片进详情，长按弹出操作。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MomentCard(
    moment: Moment,
    avatarPath: String,
    displayName: String,
    liked: Boolean,
    liveTaName: String,
    taNamesInContent: Set<String>,
    bracketEffects: Int,
    bracketPairs: String,
    onLike: () -> Unit,
    onComment: () -> Unit,
    onMomentClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    // Both theme colors are remember keys, so a theme change rebuilds the styled text; dropping a
    // key would leave stale colors or styling on screen.
    val content = remember(moment.content, taNamesInContent, bracketEffects, bracketPairs, onSurface, primary) {
        circleAnnotatedText(moment.content, taNamesInContent, bracketEffects, bracketPairs, onSurface, primary)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onMomentClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 4.dp)
    ) {
        // CircleAvatar falls back to the first character of displayName when avatarPath is empty
        // or the file is missing.
        CircleAvatar(avatarPath, displayName, 42.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets the name shrink and ellipsize only when the @
                // suffix needs room; a short name keeps its natural width.
                Text(
                    displayName,
                    color = primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // Example: displayName "A" with liveTaName "B" shows "A @B". Equal names, or an
                // empty liveTaName, show the name alone.
                if (liveTaName.isNotEmpty() && liveTaName != displayName) {
                    Spacer(Modifier.width(6.dp))
                    Text("@$liveTaName", color = onSurface.copy(alpha = 0.4f), fontSize = 12.sp, maxLines = 1)
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(content, color = onSurface, fontSize = 15.sp, lineHeight = 22.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    formatMomentTime(moment.createdAt),
                    color = onSurface.copy(alpha = 0.4f),
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                // This pill only swaps the icon, description and tint based on liked; onLike
                // decides whether a tap adds or removes the like.
                Row(
                    Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onLike).padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                        contentDescription = if (liked) "取消点赞" else "点赞",
                        tint = if (liked) Color(0xFFE5484D) else onSurface.copy(alpha = 0.5f),
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    // Counts are the list sizes, so they always match the names and lines listed
                    // in the panel below.
                    Text("${moment.likes.size}", color = onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
                }
                Row(
                    Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onComment).padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.ChatBubbleOutline,
                        contentDescription = "评论",
                        tint = onSurface.copy(alpha = 0.5f),
                        modifier = Modifier.size(17.dp),
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("${moment.comments.size}", color = onSurface.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }
            // The panel is composed only when there is at least one like or comment, so a moment
            // with neither ends right after the action row.
            if (moment.likes.isNotEmpty() || moment.comments.isNotEmpty()) {
                // Likes and comments whose authorType is USER show this label instead of their
                // stored author name.
                val userLabel = stringResource(R.string.circle_author_user)
                Spacer(Modifier.height(6.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    if (moment.likes.isNotEmpty()) {
                        Text(
                            "♥ " + moment.likes.joinToString("，") { if (it.authorType == AuthorType.USER) userLabel else it.authorName },
                            color = primary,
                            fontSize = 13.sp,
                        )
                    }
                    // The latest three comments; the detail screen shows the whole thread.
                    for (c in moment.comments.takeLast(3)) {
                        Text(
                            (if (c.authorType == AuthorType.USER) userLabel else c.authorName) + "：" + c.content,
                            color = onSurface.copy(alpha = 0.85f),
                            fontSize = 13.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/** 圆形头像：有图片文件时显示图片，否则显示名字的第一个字。 */
@Composable
internal fun CircleAvatar(path: String, name: String, size: Dp) {
    // The tinted disc sits behind both cases, so a transparent image and the letter fallback share
    // the same background.
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
        contentAlignment = Alignment.Center,
    ) {
        // The file is checked on each recomposition, so a path to a deleted file falls back to the
        // letter instead of showing an empty image.
        if (path.isNotEmpty() && File(path).exists()) {
            AsyncImage(model = File(path), contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            // The font scales with the avatar: 40dp gives 16sp and 44dp gives 17.6sp. An empty
            // name yields an empty string, leaving the disc blank.
            Text(name.take(1), fontSize = (size.value * 0.4f).sp, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/** 动态 / 评论的时间，如 "05-20 14:03" */
internal fun formatMomentTime(time: Long): String =
    SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(time))
