/*
 * Shows and edits the circle settings of one conversation. Each setting row reads from a
 * CircleSettingsValues snapshot, and each change calls a CircleScheduler or CirclePrompts setter
 * and then re-reads the whole snapshot. Numeric rows open NumberInputDialog and template rows open
 * TemplateEditDialog. Which dialog is open is held in two nullable states, and setting the state
 * back to null closes it. Template numbers run 1 to 5 across TEMPLATE_TITLES, readTemplate and
 * saveTemplate, and the list index is one less than the template number.
 */
package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.data.circle.CirclePrompts
import com.renveren.solme.data.circle.CircleScheduler
import com.renveren.solme.ui.components.SolmeTextField
import com.renveren.solme.ui.settings.SettingsClickableItem
import com.renveren.solme.ui.settings.SettingsItem
import com.renveren.solme.ui.settings.SettingsSection
import com.renveren.solme.ui.settings.SettingsSliderItem
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.settings.SettingsToggleItem
import com.renveren.solme.ui.settings.showResetDoneSnackbar
import com.renveren.solme.ui.theme.LocalSolmeColors
import kotlinx.coroutines.launch

/** The numbers of this screen that are entered in a dialog. */
private enum class CircleNumber { MinInterval, MaxInterval, DailyLimit, ActiveStart, ActiveEnd, ContextMoments, MomentWindow, CommentWindow, SuppressMinutes }

/**
 * 单个 TA 的圈子设置（从 TA 圈子的「更多」菜单进入）：互动频率、活跃时段、互动类型、上下文与时间窗、
 * 聊天后暂停，以及五个提示词模板。改动即存（CircleScheduler / CirclePrompts）；「恢复默认」写回各项默认值。
 * 模板 5（聊天提示）由 CirclePrompts.buildChatHint 从共用的键读取，所以存到共用键。
 */
@Composable
fun CircleSettingsScreen(conversationId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on conversationId, so opening the screen for another conversation reads a fresh
    // snapshot instead of keeping the old one.
    var values by remember(conversationId) { mutableStateOf(readCircleSettings(context, conversationId)) }
    // Null means no number dialog is shown. Otherwise it names the field whose dialog is open, and
    // the same value later picks the setter on confirm.
    var editingNumber by remember { mutableStateOf<CircleNumber?>(null) }
    // Holds a template number from 1 to 5, not a list index, or null when no template dialog is
    // open.
    var editingTemplate by remember { mutableStateOf<Int?>(null) }

    // Short alias used by the many setter calls below.
    val id = conversationId
    // Every write is followed by a fresh read, so the rows show what the store kept (the setters clamp).
    fun changed() { values = readCircleSettings(context, id) }

    // The dialogs are composed after this Scaffold, outside its content, so they are drawn over
    // the whole screen.
    Scaffold(
        topBar = { SettingsSubTopBar(title = "圈子设置", onBack = onBack) },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = LocalSolmeColors.current.pageBg
    ) { pv ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pv).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            SettingsSection("互动频率") {
                // Tapping the row only sets editingNumber. The value itself is entered and saved
                // through the dialog further down.
                SettingsItem(Icons.Default.Timer, "最短间隔", "两次互动至少间隔 ${values.minInterval} 分钟") { editingNumber = CircleNumber.MinInterval }
                SettingsItem(Icons.Default.Timer, "最长间隔", "超过 ${values.maxInterval} 分钟一定会来看看") { editingNumber = CircleNumber.MaxInterval }
                // The slider holds a Float, and its value is truncated when stored: a drag to 42.7
                // writes 42. onValueChange fires repeatedly during a drag, and each call writes to
                // the store and re-reads the snapshot.
                SettingsSliderItem(
                    icon = Icons.Default.Percent,
                    title = "发动态概率",
                    subtitle = "每次互动有 ${values.postProbability}% 的机会先发动态",
                    value = values.postProbability.toFloat(),
                    valueRange = 0f..100f,
                    onValueChange = { CircleScheduler.setPostProbability(context, it.toInt(), id); changed() }
                )
                // The 0-20 range named in the dialog title is not checked here; the dialog accepts
                // any number of digits.
                SettingsItem(Icons.Default.Today, "每日动态上限", "每天最多发 ${values.dailyLimit} 条动态") {
                    editingNumber = CircleNumber.DailyLimit
                }
                // Start and end are two separate rows, but both are saved through one
                // setActiveTimeRange call, so each one is written together with the other's
                // current value.
                SettingsItem(Icons.Default.Schedule, "活跃开始", "${values.activeStart} 点起") { editingNumber = CircleNumber.ActiveStart }
                SettingsItem(Icons.Default.Schedule, "活跃结束", "到 ${values.activeEnd} 点（含）") { editingNumber = CircleNumber.ActiveEnd }
            }

            SettingsSection("互动类型") {
                // Each toggle writes its new state and re-reads, so the switch shows the stored
                // value rather than the tapped one.
                SettingsToggleItem(Icons.Default.Edit, "发动态", "TA 自己发圈子动态", values.allowPost) {
                    CircleScheduler.setAllowPost(context, it, id); changed()
                }
                SettingsToggleItem(Icons.Default.ChatBubble, "评论", "TA 评论你的动态", values.allowComment) {
                    CircleScheduler.setAllowComment(context, it, id); changed()
                }
                SettingsToggleItem(Icons.Default.Favorite, "点赞", "TA 给你的动态点赞", values.allowLike) {
                    CircleScheduler.setAllowLike(context, it, id); changed()
                }
                SettingsToggleItem(Icons.AutoMirrored.Filled.Reply, "回复", "TA 回复你的评论", values.allowReply) {
                    CircleScheduler.setAllowReply(context, it, id); changed()
                }
            }

            SettingsSection("上下文") {
                // The three context rows store counts and hours that the scheduler reads. The
                // dialog titles state their ranges: 1-50 items and 1-168 hours.
                SettingsItem(Icons.Default.History, "参考动态数", "生成时带上最近 ${values.contextMoments} 条动态") {
                    editingNumber = CircleNumber.ContextMoments
                }
                SettingsItem(Icons.Default.History, "动态时间窗", "只评论 ${values.momentWindowHours} 小时内的动态") {
                    editingNumber = CircleNumber.MomentWindow
                }
                SettingsItem(Icons.Default.History, "评论时间窗", "只回复 ${values.commentWindowHours} 小时内的评论") {
                    editingNumber = CircleNumber.CommentWindow
                }
            }

            // The first toggle turns suppression on. The third toggle widens it from posting alone
            // to every interaction, for the duration set in the middle row.
            SettingsSection("聊天后暂停") {
                SettingsToggleItem(
                    Icons.AutoMirrored.Filled.VolumeOff, "聊天后暂停发动态", "刚和 TA 聊过天时先不发动态",
                    values.chatSuppressEnabled
                ) { CircleScheduler.setChatSuppressEnabled(context, it, id); changed() }
                SettingsItem(Icons.Default.Timer, "暂停时长", "聊天后 ${values.chatSuppressMinutes} 分钟内") {
                    editingNumber = CircleNumber.SuppressMinutes
                }
                SettingsToggleItem(
                    Icons.AutoMirrored.Filled.VolumeOff, "暂停所有互动", "关闭时只暂停发动态，评论和回复照常",
                    values.chatSuppressAll
                ) { CircleScheduler.setChatSuppressAllInteractions(context, it, id); changed() }
            }

            SettingsSection("调试") {
                // The subtitle is left empty, so this row shows only its title.
                SettingsToggleItem(Icons.Default.BugReport, "显示调试信息", "", values.showDebug) {
                    CircleScheduler.setShowDebug(context, it, id); changed()
                }
            }

            SettingsSection("提示词模板") {
                // The list index runs 0 to 4 and is turned into template number 1 to 5 here.
                // TEMPLATE_HINTS is read at the same index, so the two lists must stay the same
                // length and order.
                TEMPLATE_TITLES.forEachIndexed { index, title ->
                    SettingsItem(Icons.Default.Edit, title, TEMPLATE_HINTS[index]) { editingTemplate = index + 1 }
                }
            }

            SettingsSection("恢复默认") {
                // Order matters. All defaults are written first, then changed() re-reads them, and
                // only then is the snackbar launched. It is launched in the screen's coroutine
                // scope so the click handler does not wait on it.
                SettingsClickableItem(
                    title = "恢复默认",
                    subtitle = "把以上设置和模板恢复为默认值",
                    icon = Icons.Default.Refresh,
                    onClick = {
                        resetCircleSettings(context, id)
                        changed()
                        scope.launch { showResetDoneSnackbar(snackbarHostState, context) }
                    }
                )
            }
        }
    }

    // The dialog is part of the composition only while editingNumber is set, so each opening
    // starts with a new NumberInputDialog and a new initial value.
    editingNumber?.let { which ->
        val (title, initial) = when (which) {
            CircleNumber.MinInterval -> "最短间隔（分钟）" to values.minInterval
            CircleNumber.MaxInterval -> "最长间隔（分钟）" to values.maxInterval
            CircleNumber.DailyLimit -> "每日动态上限（0-20）" to values.dailyLimit
            CircleNumber.ActiveStart -> "活跃开始（0-23 点）" to values.activeStart
            CircleNumber.ActiveEnd -> "活跃结束（0-23 点）" to values.activeEnd
            CircleNumber.ContextMoments -> "参考动态数（1-50）" to values.contextMoments
            CircleNumber.MomentWindow -> "动态时间窗（1-168 小时）" to values.momentWindowHours
            CircleNumber.CommentWindow -> "评论时间窗（1-168 小时）" to values.commentWindowHours
            CircleNumber.SuppressMinutes -> "暂停时长（0-180 分钟）" to values.chatSuppressMinutes
        }
        // On confirm the value is saved, editingNumber is cleared to close the dialog, and
        // changed() re-reads what the setter actually kept.
        NumberInputDialog(
            title = title,
            initialValue = initial,
            onDismiss = { editingNumber = null },
            onConfirm = { value ->
                when (which) {
                    // setInterval takes both bounds, so editing one bound passes the other from
                    // the snapshot. For example, changing the minimum to 30 while the maximum is
                    // 120 calls setInterval(30, 120).
                    CircleNumber.MinInterval -> CircleScheduler.setInterval(context, value, values.maxInterval, id)
                    CircleNumber.MaxInterval -> CircleScheduler.setInterval(context, values.minInterval, value, id)
                    CircleNumber.DailyLimit -> CircleScheduler.setDailyMomentLimit(context, value, id)
                    // Works the same way as the interval rows: editing the start passes the
                    // current end unchanged, and editing the end passes the current start.
                    CircleNumber.ActiveStart -> CircleScheduler.setActiveTimeRange(context, value, values.activeEnd, id)
                    CircleNumber.ActiveEnd -> CircleScheduler.setActiveTimeRange(context, values.activeStart, value, id)
                    CircleNumber.ContextMoments -> CircleScheduler.setContextMoments(context, value, id)
                    CircleNumber.MomentWindow -> CircleScheduler.setNaturalMomentWindowHours(context, value, id)
                    CircleNumber.CommentWindow -> CircleScheduler.setNaturalCommentWindowHours(context, value, id)
                    CircleNumber.SuppressMinutes -> CircleScheduler.setChatSuppressMinutes(context, value, id)
                }
                editingNumber = null
                changed()
            }
        )
    }

    // readTemplate runs on every recomposition while the dialog is open. Only its first result
    // matters, because TemplateEditDialog remembers its text from the first composition.
    editingTemplate?.let { n ->
        TemplateEditDialog(
            title = TEMPLATE_TITLES[n - 1],
            initialText = readTemplate(context, n, id),
            onDismiss = { editingTemplate = null },
            onConfirm = { text ->
                saveTemplate(context, n, text, id)
                editingTemplate = null
                changed()
            }
        )
    }
}

/** The stored circle settings of one conversation, read through CircleScheduler's getters. */
private data class CircleSettingsValues(
    val minInterval: Int,
    val maxInterval: Int,
    val postProbability: Int,
    val dailyLimit: Int,
    val activeStart: Int,
    val activeEnd: Int,
    val allowPost: Boolean,
    val allowComment: Boolean,
    val allowLike: Boolean,
    val allowReply: Boolean,
    val contextMoments: Int,
    val momentWindowHours: Int,
    val commentWindowHours: Int,
    val chatSuppressEnabled: Boolean,
    val chatSuppressMinutes: Int,
    val chatSuppressAll: Boolean,
    val showDebug: Boolean,
)

/**
 * Calls one getter for each field, so every call builds a complete snapshot of the current stored
 * state.
 */
private fun readCircleSettings(context: Context, id: String) = CircleSettingsValues(
    minInterval = CircleScheduler.getMinInterval(context, id),
    maxInterval = CircleScheduler.getMaxInterval(context, id),
    postProbability = CircleScheduler.getPostProbability(context, id),
    dailyLimit = CircleScheduler.getDailyMomentLimit(context, id),
    activeStart = CircleScheduler.getActiveTimeStart(context, id),
    activeEnd = CircleScheduler.getActiveTimeEnd(context, id),
    allowPost = CircleScheduler.isAllowPost(context, id),
    allowComment = CircleScheduler.isAllowComment(context, id),
    allowLike = CircleScheduler.isAllowLike(context, id),
    allowReply = CircleScheduler.isAllowReply(context, id),
    contextMoments = CircleScheduler.getContextMoments(context, id),
    momentWindowHours = CircleScheduler.getNaturalMomentWindowHours(context, id),
    commentWindowHours = CircleScheduler.getNaturalCommentWindowHours(context, id),
    chatSuppressEnabled = CircleScheduler.isChatSuppressEnabled(context, id),
    chatSuppressMinutes = CircleScheduler.getChatSuppressMinutes(context, id),
    chatSuppressAll = CircleScheduler.isChatSuppressAllInteractions(context, id),
    showDebug = CircleScheduler.isShowDebug(context, id),
)

/**
 * Position i holds the title of template i + 1. TEMPLATE_HINTS below uses the same order and gives
 * the subtitle for each row.
 */
private val TEMPLATE_TITLES = listOf("圈子说明", "发动态提示", "评论提示", "回复提示", "聊天提示")
private val TEMPLATE_HINTS = listOf(
    "写进 TA 的系统提示",
    "占位符：{time} {mood} {behavior} {time_since}",
    "占位符：{user_name} {content}",
    "占位符：{user_name} {comment} {moment}",
    "刚聊过天时附上；所有 TA 共用；占位符：{user_name}",
)

/** Template 5 is read by CirclePrompts.buildChatHint from the shared key only. */
private fun templateConversation(n: Int, conversationId: String) = if (n == 5) "" else conversationId

/**
 * Any number other than 1 to 4 falls to template 5. The callers pass only 1 to 5.
 */
private fun readTemplate(context: Context, n: Int, conversationId: String): String {
    val id = templateConversation(n, conversationId)
    return when (n) {
        1 -> CirclePrompts.getTemplate1(context, id)
        2 -> CirclePrompts.getTemplate2(context, id)
        3 -> CirclePrompts.getTemplate3(context, id)
        4 -> CirclePrompts.getTemplate4(context, id)
        else -> CirclePrompts.getTemplate5(context, id)
    }
}

/**
 * Uses the same number mapping as readTemplate. Template 5 is saved under the id returned by
 * templateConversation rather than this conversation's id.
 */
private fun saveTemplate(context: Context, n: Int, text: String, conversationId: String) {
    val id = templateConversation(n, conversationId)
    when (n) {
        1 -> CirclePrompts.saveTemplate1(context, text, id)
        2 -> CirclePrompts.saveTemplate2(context, text, id)
        3 -> CirclePrompts.saveTemplate3(context, text, id)
        4 -> CirclePrompts.saveTemplate4(context, text, id)
        else -> CirclePrompts.saveTemplate5(context, text, id)
    }
}

/** Writes back the defaults the getters fall back to (the circle on/off switch is left as it is). */
private fun resetCircleSettings(context: Context, id: String) {
    // Both interval bounds are written in a single call, because setInterval takes them as a pair.
    CircleScheduler.setInterval(context, CircleScheduler.DEFAULT_MIN_INTERVAL, CircleScheduler.DEFAULT_MAX_INTERVAL, id)
    CircleScheduler.setPostProbability(context, CircleScheduler.DEFAULT_POST_PROBABILITY, id)
    CircleScheduler.setActiveTimeRange(context, CircleScheduler.DEFAULT_ACTIVE_TIME_START, CircleScheduler.DEFAULT_ACTIVE_TIME_END, id)
    CircleScheduler.setDailyMomentLimit(context, CircleScheduler.DEFAULT_DAILY_LIMIT, id)
    // The four interaction types are all re-enabled, and debug info is turned off.
    CircleScheduler.setAllowPost(context, true, id)
    CircleScheduler.setAllowComment(context, true, id)
    CircleScheduler.setAllowLike(context, true, id)
    CircleScheduler.setAllowReply(context, true, id)
    CircleScheduler.setShowDebug(context, false, id)
    CircleScheduler.setContextMoments(context, CircleScheduler.DEFAULT_CONTEXT_MOMENTS, id)
    CircleScheduler.setNaturalMomentWindowHours(context, CircleScheduler.DEFAULT_NATURAL_MOMENT_WINDOW_HOURS, id)
    CircleScheduler.setNaturalCommentWindowHours(context, CircleScheduler.DEFAULT_NATURAL_COMMENT_WINDOW_HOURS, id)
    CircleScheduler.setChatSuppressEnabled(context, CircleScheduler.DEFAULT_CHAT_SUPPRESS_ENABLED, id)
    CircleScheduler.setChatSuppressMinutes(context, CircleScheduler.DEFAULT_CHAT_SUPPRESS_MINUTES, id)
    CircleScheduler.setChatSuppressAllInteractions(context, false, id)
    // The string resources are the defaults getTemplateN falls back to.
    saveTemplate(context, 1, context.getString(R.string.circle_template_1), id)
    saveTemplate(context, 2, context.getString(R.string.circle_template_2), id)
    saveTemplate(context, 3, context.getString(R.string.circle_template_3), id)
    saveTemplate(context, 4, context.getString(R.string.circle_template_4), id)
    // Template 5 goes through templateConversation like the other templates, so this writes to the
    // same place that the template 5 dialog edits.
    saveTemplate(context, 5, context.getString(R.string.circle_template_5), id)
}

/** 数字输入对话框 */
@Composable
private fun NumberInputDialog(
    title: String,
    initialValue: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // Not keyed on initialValue. This is enough here because the dialog leaves the composition
    // each time it closes.
    var inputText by remember { mutableStateOf(initialValue.toString()) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            SolmeTextField(
                value = inputText,
                onValueChange = { newValue -> inputText = newValue.filter { c -> c.isDigit() } },
                label = { Text(stringResource(R.string.memory_number_input_placeholder)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(inputText.toIntOrNull() ?: 0) }) { Text(stringResource(R.string.memory_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}

/** 模板编辑对话框 */
@Composable
private fun TemplateEditDialog(
    title: String,
    initialText: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // Remembered once, so later changes to initialText do not replace what the user has typed.
    var text by remember { mutableStateOf(initialText) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                // The field grows from 4 to 12 lines, and the text is passed to onConfirm exactly
                // as typed, including when it is empty.
                SolmeTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 4,
                    maxLines = 12,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(text) }) { Text(stringResource(R.string.memory_save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    )
}
