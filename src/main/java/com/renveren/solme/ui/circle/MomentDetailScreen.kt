/*
 * MomentDetailScreen keeps the page state in remembered holders: moment, TA names, @ candidates,
 * user nick and avatar, reply target, draft and mention tokens. initMomentDetail fills them when
 * momentId changes. A receiver registered under the same key reloads through MomentDetailReceiver
 * while the screen is shown. Sending expands mentions, writes through sendCommentUpdated on IO,
 * passes the content to triggerIfMentioned, then clears the draft. Likes go through
 * toggleLikeUpdated. Comments are grouped into top-level rows by rootAncestorId and drawn by
 * MomentDetailItemContent under MomentDetailHeader.
 */
package com.renveren.solme.ui.circle

import android.content.IntentFilter
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.renveren.solme.R
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.circle.CircleWorker
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentComment
import com.renveren.solme.ui.profile.BackIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 动态详情：动态本身、点赞，以及按楼层排列的评论（每条顶级评论下是它的整串回复）。
 * 点一条评论回复它；底部输入框发评论 / 回复，带 @ 时让被 @ 的 TA 立即来回复。
 * 收到 CIRCLE_UPDATED 广播（TA 回复了）时重新读取。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MomentDetailScreen(momentId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    // These holders use remember, not rememberSaveable, so the draft, reply target and loaded flag
    // start over whenever the screen re-enters composition.
    val moment = remember { mutableStateOf<Moment?>(null) }
    val taNames = remember { mutableStateOf<Set<String>>(emptySet()) }
    val atCandidates = remember { mutableStateOf<List<AtCandidate>>(emptyList()) }
    val userNick = remember { mutableStateOf("") }
    val userAvatar = remember { mutableStateOf("") }
    // Only once loaded is true does a null moment count as missing and show the not-found text.
    val loaded = remember { mutableStateOf(false) }
    val replyTo = remember { mutableStateOf<MomentComment?>(null) }
    val text = remember { mutableStateOf("") }
    // Each token records where an inserted "@display " sits in text. Tokens are not shifted when
    // the user edits, which is why expandMentions re-checks each range before replacing it.
    val tokens = remember { mutableStateOf<List<MentionToken>>(emptyList()) }
    val focus = remember { FocusRequester() }

    LaunchedEffect(momentId) {
        initMomentDetail(context, momentId, moment, taNames, atCandidates, userNick, userAvatar, loaded)
    }
    // Keyed on momentId, so a new id disposes the old receiver through ReceiverDisposable before a
    // new one is registered. RECEIVER_NOT_EXPORTED accepts the broadcast only from inside the app.
    DisposableEffect(momentId) {
        val receiver = MomentDetailReceiver(context, scope, momentId, moment, taNames, atCandidates, loaded)
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(CircleWorker.ACTION_CIRCLE_UPDATED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ReceiverDisposable(context, receiver)
    }
    // Choosing a comment to reply to moves focus to the input. Clearing the target does nothing,
    // and choosing the same comment again does not re-run the effect.
    LaunchedEffect(replyTo.value) { if (replyTo.value != null) focus.requestFocus() }

    val m = moment.value
    val convId = m?.conversationId.orEmpty()
    // Before the moment loads, convId is empty and the bracket settings are read for that; they
    // are read again once the real id arrives.
    val bracketEffects = remember(convId) { CircleScheduler.getBracketStyleEffects(context, convId) }
    val bracketPairs = remember(convId) { CircleScheduler.getBracketPairs(context, convId) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("详情") },
                navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
            )
        },
        bottomBar = {
            if (m != null) {
                // The bottom bar exists only after a moment is loaded, so the send handler below
                // always captures a non-null m.
                Surface(tonalElevation = 3.dp) {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                        MentionChips(atCandidates.value, text, tokens)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            val target = replyTo.value
                            // A reply to the user's own comment is labelled with the current
                            // nickname rather than the stored author name.
                            val targetName = target?.let { if (it.authorType == AuthorType.USER) userNick.value else it.authorName }
                            OutlinedTextField(
                                value = text.value,
                                onValueChange = { text.value = it },
                                placeholder = { Text(if (targetName != null) "回复 $targetName…" else "评论…") },
                                modifier = Modifier.weight(1f).focusRequester(focus),
                                maxLines = 4,
                            )
                            // Enabled only for non-blank text. Expansion keeps the "@" of each
                            // replaced mention, so the expanded, trimmed content is never empty.
                            IconButton(
                                enabled = text.value.isNotBlank(),
                                onClick = {
                                    val content = expandMentions(text.value, tokens.value).trim()
                                    scope.launch {
                                        // The comment is written on IO first. triggerIfMentioned
                                        // then gets the same expanded content, which carries
                                        // "@real name" for each chosen TA.
                                        val updated = withContext(Dispatchers.IO) { sendCommentUpdated(content, context, m, userNick, replyTo) }
                                        triggerIfMentioned(context, content, m)
                                        // A null result leaves the shown moment unchanged. The
                                        // reply target, draft and tokens are cleared either way,
                                        // only after the write returns, so the draft stays visible
                                        // during the IO call.
                                        if (updated != null) moment.value = updated
                                        replyTo.value = null
                                        text.value = ""
                                        tokens.value = emptyList()
                                        keyboard?.hide()
                                    }
                                },
                            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送") }
                            // Cancel appears only in reply mode and returns to commenting on the
                            // moment; the typed text is kept.
                            if (target != null) {
                                TextButton(onClick = { replyTo.value = null }) { Text(stringResource(R.string.cancel)) }
                            }
                        }
                    }
                }
            }
        },
    ) { padding ->
        if (m == null) {
            // While loading, the body stays empty, so a slow read never flashes the not-found
            // message.
            if (loaded.value) {
                Text(
                    "动态不存在或已被删除",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    modifier = Modifier.padding(padding).padding(24.dp),
                )
            }
            return@Scaffold
        }
        val all = m.comments
        // Top-level rows: comments whose thread starts at themselves (a reply whose parent is gone counts too).
        val top = all.filter { rootAncestorId(it, all) == it.id }
        // The full comment list is passed along with the top rows, so each row can gather its own
        // thread of replies from it.
        val itemContent = MomentDetailItemContent(top, bracketEffects, bracketPairs, keyboard, all, taNames, userAvatar, userNick, replyTo)
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // The header is one item with a fixed key, and comment rows are keyed by id, so adding
            // a reply keeps the rows already on screen in place.
            item(key = "moment") {
                MomentDetailHeader(
                    moment = m,
                    userNick = userNick.value,
                    userAvatar = userAvatar.value,
                    taNames = taNames.value,
                    bracketEffects = bracketEffects,
                    bracketPairs = bracketPairs,
                    onLike = {
                        scope.launch {
                            // The like is toggled on IO; a null result keeps the current moment on
                            // screen.
                            val updated = withContext(Dispatchers.IO) { toggleLikeUpdated(context, m, userNick) }
                            if (updated != null) moment.value = updated
                        }
                    },
                )
            }
            // Lazy lists reject duplicate keys, so the comment ids among the top rows must be
            // unique.
            items(
                count = top.size,
                key = MomentDetailItemKey({ (it as MomentComment).id }, top),
                contentType = MomentDetailItemContentType(MomentDetailItemsDefaultKey, top),
            ) { i -> itemContent.invoke(this, i) }
        }
    }
}

/** 详情页顶部的动态：作者、正文、时间、点赞按钮和点赞的人。 */
@Composable
private fun MomentDetailHeader(
    moment: Moment,
    userNick: String,
    userAvatar: String,
    taNames: Set<String>,
    bracketEffects: Int,
    bracketPairs: String,
    onLike: () -> Unit,
) {
    val context = LocalContext.current
    val onSurface = MaterialTheme.colorScheme.onSurface
    val primary = MaterialTheme.colorScheme.primary
    val isUser = moment.authorType == AuthorType.USER
    val name = if (isUser) userNick else moment.authorName
    // For a TA's post, the TA record's current avatar wins. The avatar saved with the moment is
    // used when the TA is gone or has none. remember keyed on taId keeps this store read out of
    // every recomposition.
    val avatar = if (isUser) userAvatar else remember(moment.taId) {
        DataStore.getTAById(context, moment.taId)?.avatarPath?.takeIf { it.isNotEmpty() } ?: moment.authorAvatar
    }
    // The filled heart depends on a like whose authorId is "user", while the name labels below go
    // by authorType.
    val liked = moment.likes.any { it.authorId == "user" }
    val content = remember(moment.content, taNames, bracketEffects, bracketPairs, onSurface, primary) {
        circleAnnotatedText(moment.content, taNames, bracketEffects, bracketPairs, onSurface, primary)
    }
    val userLabel = stringResource(R.string.circle_author_user)
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CircleAvatar(avatar, name, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(name, color = primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(formatMomentTime(moment.createdAt), color = onSurface.copy(alpha = 0.4f), fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(content, color = onSurface, fontSize = 16.sp, lineHeight = 24.sp)
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onLike).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = if (liked) "取消点赞" else "点赞",
                    tint = if (liked) Color(0xFFE5484D) else onSurface.copy(alpha = 0.5f),
                    modifier = Modifier.size(20.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text("${moment.likes.size}", color = onSurface.copy(alpha = 0.6f), fontSize = 13.sp)
            }
            if (moment.likes.isNotEmpty()) {
                Spacer(Modifier.width(8.dp))
                Text(
                    moment.likes.joinToString("，") { if (it.authorType == AuthorType.USER) userLabel else it.authorName },
                    color = primary,
                    fontSize = 13.sp,
                )
            }
        }
    }
    // Emitted after the Column in the same lazy item, the divider separates the header from the
    // first comment.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
}
