/*
 * Shows a circle feed as one LazyColumn whose first item is a banner that stretches when the user
 * pulls down past the top, with moments below it and dialogs and the publish panel layered over
 * it. All screen state lives in remembered MutableState holders created here and passed by
 * reference to the loader, action and receiver helpers. The feed is reloaded by an effect keyed on
 * the conversation, the only-mine filter and a refresh counter, by a broadcast receiver registered
 * for the screen's lifetime, and directly after publishing. A nested scroll connection tracks the
 * pull, resizes the banner, and on release hands off to settlePull.
 */
package com.renveren.solme.ui.circle

import android.content.IntentFilter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.renveren.solme.R
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.data.circle.CircleWorker
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataChangeNotifier
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.CircleInteraction
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.user.UserProfileManager
import com.renveren.solme.ui.onboarding.OverlayBackground
import com.renveren.solme.ui.profile.BackIcon
import kotlinx.coroutines.launch

/**
 * 圈子：顶部背景横幅（下拉刷新），下面是动态流，新的在前。
 *
 * conversationId 为空是全局圈子（账户页进入）：可以发动态、点赞、评论、点进详情，长按动态可隐藏，
 * 右上角进入互动记录（有未读时带数字）。TA 主页进入的是该会话的只读圈子（[isReadOnly]）：只看、长按隐藏，
 * 菜单里是这个 TA 的圈子开关、「立即互动」和圈子设置（[onOpenSettings]）。两种都能查看并取消隐藏的动态。
 * 收到 CircleWorker 的 CIRCLE_UPDATED 广播时重新加载。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CircleScreen(
    conversationId: String,
    isReadOnly: Boolean,
    onBack: () -> Unit,
    onNavigateToDetail: (String) -> Unit,
    onOpenHistory: () -> Unit,
    onOpenSettings: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val rootView = LocalView.current
    val haptic = LocalHapticFeedback.current
    val density = LocalDensity.current

    // Only the global circle's menu flips this; it is a key of the load effect below, so toggling
    // it reloads the feed.
    val showOnlyMine = remember { mutableStateOf(false) }
    val moments = remember { mutableStateOf<List<Moment>>(emptyList()) }
    val taAvatarMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val taNameMap = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val taNames = remember { mutableStateOf<Set<String>>(emptySet()) }
    val atCandidates = remember { mutableStateOf<List<AtCandidate>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val hiddenMoments = remember { mutableStateOf<List<Moment>>(emptyList()) }
    val unread = remember { mutableStateOf<List<CircleInteraction>>(emptyList()) }
    val title = remember { mutableStateOf("") }
    // Falls back to the localized "me" label when no nickname is set.
    val userNick = remember { mutableStateOf(UserProfileManager.getNickname(context).ifEmpty { context.getString(R.string.profile_me) }) }
    val userAvatar = remember { mutableStateOf(UserProfileManager.getAvatarUri(context)) }
    // The bottom bar shows the comment input only while this is non-null, and the comment goes to
    // this moment.
    val commentMoment = remember { mutableStateOf<Moment?>(null) }
    // The action dialog resolves its target by this id and its title by the author type; both are
    // cleared together when the dialog closes.
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    val pendingDeleteMomentAuthor = remember { mutableStateOf<AuthorType?>(null) }
    val showMomentActionSheet = remember { mutableStateOf(false) }
    val showPublish = remember { mutableStateOf(false) }
    val showHidden = remember { mutableStateOf(false) }
    val showMenu = remember { mutableStateOf(false) }
    // Read at first composition without a key, so it is not reread if conversationId changes; the
    // menu switch flips it and persists it through setEnabled.
    val circleEnabled = remember { mutableStateOf(CircleScheduler.isEnabled(context, conversationId)) }
    // Stays false for the global circle, because the first effect only loads it for a non-empty
    // id.
    val conversationDisabled = remember { mutableStateOf(false) }
    val triggering = remember { mutableStateOf(false) }
    // Keyed on conversationId so a different conversation rereads its bracket settings, while
    // recompositions reuse the cached values.
    val bracketEffects = remember(conversationId) { CircleScheduler.getBracketStyleEffects(context, conversationId) }
    val bracketPairs = remember(conversationId) { CircleScheduler.getBracketPairs(context, conversationId) }
    // An empty conversationId reads the store's "default" entry; if nothing was set there, the
    // profile background is used instead.
    val bannerUri = remember(conversationId) {
        CircleBackgroundStore.get(context, conversationId).ifEmpty { UserProfileManager.getBackgroundUri(context) }
    }

    // 下拉横幅：超过阈值松手即刷新
    val bannerExtraPx = remember { mutableFloatStateOf(0f) }
    // Set when a release starts settling the pull; while true, further downward drags no longer
    // stretch the banner and another release does not launch a second settle.
    val pullFeedbackGiven = remember { mutableStateOf(false) }
    val pullIndicatorVisible = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // It is one of the load effect's keys, so any increment restarts the load.
    val refreshTrigger = remember { mutableIntStateOf(0) }
    // 80 dp in pixels, e.g. 220 px at density 2.75; handed to settlePull as the pull threshold.
    val refreshThresholdPx = with(density) { 80.dp.toPx() }
    // Created once without keys, so the callbacks keep the scope, view and threshold of the first
    // composition, while the state holders they touch are read live.
    val pullConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Negative y is an upward drag. While the banner is stretched it absorbs that drag
                // first: with 30 px extra and 50 px available, used is -30, the banner returns to
                // 0 and the list scrolls the remaining 20 px.
                if (available.y < 0f && bannerExtraPx.floatValue > 0f) {
                    val used = maxOf(available.y, -bannerExtraPx.floatValue)
                    bannerExtraPx.floatValue += used
                    return Offset(0f, used)
                }
                return Offset.Zero
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // Only leftover downward delta from a finger, once the list is already at its top,
                // stretches the banner, at half the drag distance for resistance: 40 px left over
                // adds 20 px. Flings do not pass the source check. All the leftover is reported as
                // consumed.
                if (available.y > 0f && source == NestedScrollSource.UserInput && !pullFeedbackGiven.value) {
                    bannerExtraPx.floatValue += available.y * 0.5f
                    pullIndicatorVisible.value = true
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                // On release with the banner stretched, the flag is set before launching so
                // repeated fling callbacks start only one settle; zero is returned so the list
                // still receives the whole fling velocity.
                if (bannerExtraPx.floatValue > 0f && !pullFeedbackGiven.value) {
                    pullFeedbackGiven.value = true
                    scope.launch {
                        settlePull(rootView, bannerExtraPx, refreshThresholdPx, haptic, isRefreshing, refreshTrigger, pullFeedbackGiven, pullIndicatorVisible)
                    }
                }
                return Velocity.Zero
            }
        }
    }

    LaunchedEffect(conversationId) {
        // CirclePublishInit receives the title and candidate holders to fill for this
        // conversation.
        CirclePublishInit(context, conversationId, title, atCandidates)
        if (conversationId.isNotEmpty()) conversationDisabled.value = loadConversationDisabled(context, conversationId)
    }
    // Restarts, cancelling any run in progress, whenever the conversation, the only-mine filter or
    // refreshTrigger changes.
    LaunchedEffect(conversationId, showOnlyMine.value, refreshTrigger.intValue) {
        // The read-only circle asks for the hidden moments of its conversation; the global one
        // passes an empty id.
        hiddenMoments.value = CircleStore.getHiddenMoments(context, if (isReadOnly) conversationId else "")
        // The loader is built with the state holders and run in this effect's coroutine, so it is
        // cancelled together with the effect.
        MomentsLoader(
            context, conversationId, listState, isReadOnly, showOnlyMine, moments,
            taAvatarMap, taNameMap, taNames, atCandidates, loaded
        ).invoke(this)
        // Runs only after loading returns, ending the spinner a pull refresh turned on; a
        // cancelled run skips this, but the restarted run clears the flags.
        isRefreshing.value = false
        pullIndicatorVisible.value = false
    }
    // 未读互动：互动变化时重读
    LaunchedEffect(Unit) {
        // The collector is emitted to once for the first read, then reused as the collector of the
        // change flow, so each notified change repeats the same read. Keyed on Unit, this runs for
        // the screen's whole life, even in read-only mode where the count is never shown.
        val collector = UnreadInteractionsCollector(context, unread)
        collector.emit(Unit)
        DataChangeNotifier.circleInteractionsChanged.collect(collector)
    }
    // TA 在后台发了动态 / 评论后重新加载
    DisposableEffect(conversationId, isReadOnly) {
        // Receives the same holders as the load effect so a broadcast can reload the feed through
        // them.
        val receiver = CircleScreenReceiver(
            scope, context, conversationId, listState, isReadOnly, showOnlyMine, moments,
            taAvatarMap, taNameMap, taNames, atCandidates, loaded
        )
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the receiver is registered
        // anew whenever the conversation or the mode changes.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(CircleWorker.ACTION_CIRCLE_UPDATED), ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Each registration is paired with this unregister, so a key change or leaving the screen
        // drops the old receiver before any new one is added.
        onDispose { context.unregisterReceiver(receiver) }
    }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title.value.ifEmpty { stringResource(R.string.circle_global) }) },
                    navigationIcon = { IconButton(onClick = onBack) { BackIcon() } },
                    actions = {
                        if (!isReadOnly) {
                            IconButton(onClick = onOpenHistory) {
                                // The badge shows the unread interaction count and disappears at
                                // zero.
                                BadgedBox(badge = { if (unread.value.isNotEmpty()) Badge { Text("${unread.value.size}") } }) {
                                    Icon(Icons.Outlined.Notifications, contentDescription = "互动记录")
                                }
                            }
                            IconButton(onClick = { showPublish.value = true }) {
                                Icon(Icons.Outlined.Edit, contentDescription = "发动态")
                            }
                        }
                        IconButton(onClick = { showMenu.value = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                            if (isReadOnly) {
                                // The switch has no change handler of its own, so the row's click
                                // toggles it; the state flips locally first and that new value is
                                // persisted for this conversation. Row and switch are both greyed
                                // out when the conversation is disabled.
                                DropdownMenuItem(
                                    text = { Text("TA 的圈子互动") },
                                    enabled = !conversationDisabled.value,
                                    trailingIcon = {
                                        Switch(
                                            checked = circleEnabled.value,
                                            onCheckedChange = null,
                                            enabled = !conversationDisabled.value,
                                        )
                                    },
                                    onClick = {
                                        circleEnabled.value = !circleEnabled.value
                                        CircleScheduler.setEnabled(context, circleEnabled.value, conversationId)
                                    },
                                )
                                // Once triggered, the item stays disabled and shows the waiting
                                // label until triggering is reset, which is left to
                                // clearTriggeringAfterDelay.
                                DropdownMenuItem(
                                    text = { Text(if (triggering.value) "已让 TA 去看看…" else "立即互动") },
                                    enabled = !triggering.value && !conversationDisabled.value,
                                    onClick = {
                                        showMenu.value = false
                                        CircleScheduler.triggerInstant(context, conversationId)
                                        triggering.value = true
                                        scope.launch { clearTriggeringAfterDelay(triggering) }
                                    },
                                )
                                DropdownMenuItem(
                                    text = { Text("圈子设置") },
                                    onClick = {
                                        showMenu.value = false
                                        onOpenSettings()
                                    },
                                )
                            } else {
                                // Flipping the filter changes a key of the load effect, which then
                                // reloads the feed.
                                DropdownMenuItem(
                                    text = { Text(if (showOnlyMine.value) "查看全部" else "只看我的") },
                                    onClick = {
                                        showMenu.value = false
                                        showOnlyMine.value = !showOnlyMine.value
                                    },
                                )
                            }
                            // Offered in both modes; it opens the dialog listing hiddenMoments.
                            DropdownMenuItem(
                                text = { Text("已隐藏的动态") },
                                onClick = {
                                    showMenu.value = false
                                    showHidden.value = true
                                },
                            )
                        }
                    },
                )
            },
            bottomBar = {
                val target = commentMoment.value
                if (target != null && !isReadOnly) {
                    // Shown only in the global circle while a moment is selected. The target is
                    // captured when the bar composes, so the comment goes to that moment even if
                    // the selection changes before submitComment finishes; the bar closes only
                    // after the send completes.
                    CommentBar(
                        atCandidates = atCandidates.value,
                        onDismiss = { commentMoment.value = null },
                        onSend = { text ->
                            scope.launch {
                                submitComment(text, target, context, null, userNick, commentMoment, moments)
                                commentMoment.value = null
                            }
                        },
                    )
                }
            },
        ) { padding ->
            val items = moments.value
            // The nestedScroll modifier routes the list's scroll and fling deltas through
            // pullConnection, which is how the banner learns of pulls at the top.
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize().padding(padding).nestedScroll(pullConnection),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                item(key = "banner") {
                    // Converts the extra pull to dp and adds it to the 200 dp base: 110 px extra
                    // at density 2.75 is 40 dp, giving a 240 dp banner.
                    val extraDp = with(density) { bannerExtraPx.floatValue.toDp() }
                    Box(Modifier.fillMaxWidth().height(200.dp + extraDp)) {
                        OverlayBackground(bannerUri, Modifier.fillMaxSize())
                        // The spinner appears while dragging and stays until the load effect
                        // clears both flags.
                        if (pullIndicatorVisible.value || isRefreshing.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.TopCenter).padding(top = 16.dp).size(24.dp),
                                strokeWidth = 2.dp,
                            )
                        }
                        Row(
                            Modifier.align(Alignment.BottomEnd).padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The read-only circle shows the conversation title and the TA's
                            // avatar; the global one shows the user's own name and avatar.
                            val name = if (isReadOnly) title.value else userNick.value
                            Text(name, color = MaterialTheme.colorScheme.surface, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.width(10.dp))
                            val taAvatar = if (isReadOnly) {
                                // Recomputed when the conversation or the avatar map changes; the
                                // lookup goes through the conversation's taId and yields an empty
                                // string when the conversation, its TA or the map entry is
                                // missing.
                                remember(conversationId, taAvatarMap.value) {
                                    DataStore.getConversationById(context, conversationId)?.taId?.let { taAvatarMap.value[it] }.orEmpty()
                                }
                            } else userAvatar.value
                            CircleAvatar(taAvatar, name, 52.dp)
                        }
                    }
                }
                // The unread pill appears only in the global circle and opens the same history as
                // the bell.
                if (!isReadOnly && unread.value.isNotEmpty()) {
                    item(key = "unread") {
                        Box(Modifier.fillMaxWidth().padding(top = 12.dp), contentAlignment = Alignment.Center) {
                            Text(
                                "${unread.value.size} 条新互动",
                                color = MaterialTheme.colorScheme.onPrimary,
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(MaterialTheme.colorScheme.primary)
                                    .clickable(onClick = onOpenHistory)
                                    .padding(horizontal = 14.dp, vertical = 6.dp),
                            )
                        }
                    }
                }
                // Waits for loaded, so the empty message does not flash before the first load
                // finishes.
                if (loaded.value && items.isEmpty()) {
                    item(key = "empty") {
                        Text(
                            "还没有动态",
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                if (isReadOnly) {
                    // Keys are moment ids, so ids must be unique within the list; LazyColumn
                    // rejects duplicate keys.
                    items(items.size, key = { items[it].id }) { i ->
                        CircleMomentItem(
                            items, i, this, context, isReadOnly, conversationId, scope, showOnlyMine, listState,
                            hiddenMoments, moments, taAvatarMap, taNameMap, taNames, atCandidates, loaded
                        )
                    }
                } else {
                    items(items.size, key = { items[it].id }) { i ->
                        val m = items[i]
                        val isUser = m.authorType == AuthorType.USER
                        // Only the first moment gets a 16 dp gap below the banner.
                        Spacer(Modifier.height(if (i == 0) 16.dp else 0.dp))
                        // For a TA moment the avatar is the TA's current one from the map when
                        // non-empty, else the avatar saved on the moment; a map entry of "" falls
                        // back to authorAvatar. The like shows as set when any like has authorId
                        // "user".
                        MomentItemContent(
                            index = i,
                            moment = m,
                            avatarPath = if (isUser) userAvatar.value else taAvatarMap.value[m.taId]?.takeIf { it.isNotEmpty() } ?: m.authorAvatar,
                            displayName = if (isUser) userNick.value else m.authorName,
                            liked = m.likes.any { it.authorId == "user" },
                            liveTaName = taNameMap.value[m.taId].orEmpty(),
                            bracketEffects = bracketEffects,
                            bracketPairs = bracketPairs,
                            scope = scope,
                            context = context,
                            onNavigateToDetail = onNavigateToDetail,
                            taNames = taNames,
                            userNick = userNick,
                            moments = moments,
                            commentMoment = commentMoment,
                            pendingDeleteId = pendingDeleteId,
                            pendingDeleteMomentAuthor = pendingDeleteMomentAuthor,
                            showMomentActionSheet = showMomentActionSheet,
                        )
                    }
                }
            }
        }

        // Composed after the Scaffold inside the same Box, so the panel is drawn over the whole
        // feed.
        if (showPublish.value) {
            PublishPanel(
                title = title.value.ifEmpty { stringResource(R.string.circle_global) },
                atCandidates = atCandidates.value,
                onDismiss = { showPublish.value = false },
                onPublish = { content ->
                    showPublish.value = false
                    val matched = CirclePublishSubmit(conversationId, context, content, conversationId, atCandidates, userNick, userAvatar)
                    // The @-mentioned TA answers at once, as for a comment.
                    if (content.contains("@") && matched.isNotEmpty()) CircleScheduler.triggerInstant(context, matched)
                    scope.launch {
                        // Publishing does not touch the load effect's keys, so the feed is
                        // reloaded directly here.
                        loadMoments(context, conversationId, listState, isReadOnly, showOnlyMine, moments, taAvatarMap, taNameMap, taNames, atCandidates, loaded)
                    }
                },
            )
        }
    }

    // Composed outside the Box, as a dialog over the screen.
    if (showMomentActionSheet.value) {
        // The target is resolved before close() clears pendingDeleteId, so the confirm handler
        // still holds the moment; if the id is no longer in the list, confirming only closes.
        val target = moments.value.find { it.id == pendingDeleteId.value }
        val close = {
            showMomentActionSheet.value = false
            pendingDeleteId.value = null
            pendingDeleteMomentAuthor.value = null
        }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(if (pendingDeleteMomentAuthor.value == AuthorType.USER) "我的动态" else "TA 的动态") },
            text = { Text("隐藏后不再出现在圈子里，可以在「已隐藏的动态」里恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    close()
                    target?.let {
                        // The factory builds the hide action from the state holders and it is
                        // invoked at once.
                        MomentLongClickAction(
                            context, it, isReadOnly, conversationId, scope, hiddenMoments, listState, showOnlyMine,
                            moments, taAvatarMap, taNameMap, taNames, atCandidates, loaded
                        )()
                    }
                }) { Text("隐藏") }
            },
            dismissButton = { TextButton(onClick = close) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (showHidden.value) {
        AlertDialog(
            onDismissRequest = { showHidden.value = false },
            title = { Text("已隐藏的动态") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    if (hiddenMoments.value.isEmpty()) Text("没有隐藏的动态")
                    for (m in hiddenMoments.value) {
                        Surface(shape = RoundedCornerShape(12.dp), tonalElevation = 1.dp, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Column {
                                // CircleScreenMomentContent returns a composable lambda that is
                                // called here to draw the moment.
                                CircleScreenMomentContent(m)()
                                // Each row gets its own unhide action bound to that moment.
                                TextButton(
                                    onClick = CircleScreenUnhideMomentAction(
                                        context, m, isReadOnly, conversationId, scope, hiddenMoments, listState,
                                        showOnlyMine, moments, taAvatarMap, taNameMap, taNames, atCandidates, loaded
                                    ),
                                    modifier = Modifier.align(Alignment.End),
                                ) { Text("取消隐藏") }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showHidden.value = false }) { Text(stringResource(R.string.ok)) } },
        )
    }
}

/** 发动态：盖住圈子的一层面板，输入框、可 @ 的 TA；内容为空时不能发表。 */
@Composable
private fun PublishPanel(
    title: String,
    atCandidates: List<AtCandidate>,
    onDismiss: () -> Unit,
    onPublish: (String) -> Unit,
) {
    // Tokens gather the chips picked through MentionChips; publishing sends the trimmed field
    // text.
    val text = remember { mutableStateOf("") }
    val tokens = remember { mutableStateOf<List<MentionToken>>(emptyList()) }
    // While the panel is composed, system back closes it instead of leaving the circle screen.
    BackHandler(onBack = onDismiss)
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                Text("发动态", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), textAlign = TextAlign.Center)
                // Disabled for blank text, and the text is trimmed before onPublish, so
                // whitespace-only posts never go out.
                Button(
                    onClick = { onPublish(text.value.trim()) },
                    enabled = text.value.isNotBlank(),
                ) { Text("发表") }
            }
            Spacer(Modifier.height(12.dp))
            Text("发到：$title", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                placeholder = { Text("这一刻的想法…") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
            )
            MentionChips(atCandidates, text, tokens)
        }
    }
}

/** 评论输入条：@ 候选、发送；空白内容不能发送。发出的文字里 @显示名 换成 @TA 名字。 */
@Composable
private fun CommentBar(
    atCandidates: List<AtCandidate>,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit,
) {
    val text = remember { mutableStateOf("") }
    val tokens = remember { mutableStateOf<List<MentionToken>>(emptyList()) }
    val focus = remember { FocusRequester() }
    // Runs once after the first composition, when the focusRequester modifier is already attached,
    // so the field takes focus as soon as the bar opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Surface(tonalElevation = 3.dp) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            MentionChips(atCandidates, text, tokens)
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    placeholder = { Text("评论…") },
                    modifier = Modifier.weight(1f).focusRequester(focus),
                    maxLines = 4,
                )
                // Mentions are expanded with the tokens recorded by the chips before trimming; the
                // button stays disabled while the raw text is blank.
                IconButton(
                    onClick = { onSend(expandMentions(text.value, tokens.value).trim()) },
                    enabled = text.value.isNotBlank(),
                ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送") }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
            }
        }
    }
}

/** 可 @ 的 TA；点一个就在输入末尾插入 "@显示名 "。 */
@Composable
internal fun MentionChips(
    atCandidates: List<AtCandidate>,
    text: MutableState<String>,
    tokens: MutableState<List<MentionToken>>,
) {
    // With no candidates nothing is drawn, not even the divider below.
    if (atCandidates.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (c in atCandidates) {
            // insertMention returns both the new text and a token; the token is appended so it is
            // available to expandMentions at send time.
            AssistChip(
                onClick = {
                    val (newText, token) = insertMention(text.value, c)
                    text.value = newText
                    tokens.value = tokens.value + token
                },
                label = { Text("@${c.displayName}") },
            )
        }
    }
    // Drawn only when chips are shown, directly under the chip row.
    HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
}
