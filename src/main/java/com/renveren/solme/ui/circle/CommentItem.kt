/*
 * Draws one comment row in a moment's detail page and finds the top-level comment that a reply
 * belongs to. CommentItem shows the user's own nickname and avatar for comments with
 * AuthorType.USER and the comment's authorName otherwise. It styles the body through
 * circleAnnotatedText, indents replies and makes the whole row call onReplyClick. rootAncestorId
 * follows parentCommentId links through a map built from the given list.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.MomentComment

/**
 * 详情页的一条评论：头像、名字（回复时附「回复 某某」）、正文和时间；回复缩进显示。点一下回复它。
 */
@Composable
fun CommentItem(
    comment: MomentComment,
    replyToName: String?,
    isReply: Boolean,
    taNames: Set<String>,
    userAvatar: String,
    userNick: String,
    bracketEffects: Int,
    bracketPairs: String,
    onReplyClick: () -> Unit,
) {
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    val isUser = comment.authorType == AuthorType.USER
    val name = if (isUser) userNick else comment.authorName
    // Keyed on the theme colors as well as the text inputs, so a theme change rebuilds the spans
    // with the new colors.
    val content = remember(comment.content, taNames, bracketEffects, bracketPairs, onSurface, primary) {
        circleAnnotatedText(comment.content, taNames, bracketEffects, bracketPairs, onSurface, primary)
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onReplyClick)
            .padding(start = if (isReply) 52.dp else 16.dp, end = 16.dp, top = 8.dp, bottom = 8.dp)
    ) {
        // Only the user's comments pass an avatar; other authors pass an empty value together with
        // their name. Replies use a smaller avatar.
        CircleAvatar(if (isUser) userAvatar else "", name, if (isReply) 26.dp else 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                buildAnnotatedString {
                    withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold)) { append(name) }
                    // The "回复 name" suffix appears only for a reply whose target name is known.
                    // Otherwise only the author's name is shown.
                    if (isReply && replyToName != null) {
                        withStyle(SpanStyle(color = onSurface.copy(alpha = 0.5f))) { append(" 回复 ") }
                        withStyle(SpanStyle(color = primary, fontWeight = FontWeight.Bold)) { append(replyToName) }
                    }
                },
                fontSize = 13.sp,
            )
            Spacer(Modifier.height(2.dp))
            Text(content, color = onSurface, fontSize = 14.sp, lineHeight = 20.sp)
            Spacer(Modifier.height(2.dp))
            Text(formatMomentTime(comment.createdAt), color = onSurface.copy(alpha = 0.4f), fontSize = 11.sp)
        }
    }
}

/**
 * 沿 parentCommentId 往上找到顶级评论，返回它的 id；顶级评论返回自己的 id。
 * 父评论已不在 [all] 里时，停在能找到的最上一层。
 */
fun rootAncestorId(comment: MomentComment, all: List<MomentComment>): String {
    // If two comments share an id, the later one in the list wins.
    val byId = all.associateBy { it.id }
    var current = comment
    // The seen set ends the walk when the links loop. With A pointing to B and B back to A,
    // starting at A moves to B, and B's parent A is already seen, so B's id is returned.
    val seen = mutableSetOf(current.id)
    while (current.parentCommentId.isNotEmpty()) {
        // If the parent is missing from the list, the walk stops at the current comment.
        val parent = byId[current.parentCommentId] ?: break
        if (!seen.add(parent.id)) break
        current = parent
    }
    return current.id
}
