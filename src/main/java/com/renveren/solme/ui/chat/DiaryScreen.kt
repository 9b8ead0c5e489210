/*
 * Shows a conversation's diary: markdown files in the workspace folder of the conversation's TA
 * are parsed into timed entries, grouped by date and listed as cards. Tapping a card slides to
 * that date's entries or to a lock screen. loadDiaryGrouped reads and splits the files once per
 * screen instance, using buildEntry for sort timestamps and formatDateDisplay for labels.
 * DiaryScreen decides what is locked from two pieces of state: per-date grants, read when their
 * keys change, and a countdown polled every second that re-locks every date once it runs out.
 * Locking applies only when the grant_diary_access tool is enabled for the conversation.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.agent.ToolRegistry
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.local.memory.DiaryAccessManager
import com.renveren.solme.data.workspace.WorkspaceManager
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.theme.LocalSolmeColors
import com.renveren.solme.util.SolmeLog
import java.util.Calendar
import kotlinx.coroutines.delay

@Composable
fun DiaryScreen(
    conversationId: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val c = LocalSolmeColors.current

    // These remember blocks have no keys, so the conversation, folder and parsed entries are read
    // once while the screen stays composed. A missing conversation or TA gives an empty folder,
    // which loadDiaryGrouped turns into an empty list and the empty-state view.
    val conv = remember { DataStore.getConversationById(context, conversationId) }
    val wsFolder = remember {
        val ta = conv?.taId?.let { DataStore.getTAById(context, it) }
        ta?.workspaceFolder ?: ""
    }
    val allEntries = remember { loadDiaryGrouped(context, wsFolder) }

    // 检查日记权限扳机是否开启
    val diaryPermsEnabled = remember(conversationId) {
        // When this tool is off, locking is skipped entirely: every date maps to true below and
        // accessActive is true whatever the countdown says.
        ToolRegistry.isToolEnabled(context, conversationId, "grant_diary_access")
    }

    // 权限状态（每个日期是否已授权）
    val dateUnlocked = remember(conversationId, allEntries, diaryPermsEnabled) {
        // Grants are read only when conversationId, allEntries or diaryPermsEnabled change, not on
        // each countdown tick. Expiry is handled by accessActive, which overrides every true value
        // here once remainSec stops being positive.
        if (!diaryPermsEnabled) {
            // 未开启日记权限 → 所有日记都可见
            allEntries.associate { it.dateKey to true }
        } else {
            allEntries.associate { group ->
                group.dateKey to DiaryAccessManager.isGranted(context, conversationId, group.dateKey)
            }
        }
    }

    // 倒计时（每秒刷新）
    var remainSec by remember(conversationId) { mutableLongStateOf(-1L) }
    // Polls the stored expiry once a second for as long as this effect runs; it restarts when
    // either key changes and stops when the screen leaves composition. remainSec is -1 when no
    // expiry is stored (expireAt <= 0) and 0 once the expiry has passed.
    LaunchedEffect(conversationId, diaryPermsEnabled) {
        while (true) {
            val expireAt = DiaryAccessManager.getExpireAt(context, conversationId)
            // Integer division truncates toward zero. For example, an expiry 90,500 ms away gives
            // 90 seconds, and one already 2,000 ms past is clamped from -2 to 0, so a past expiry
            // reads as 0 and not as the -1 "no expiry" value.
            remainSec = if (expireAt > 0) {
                ((expireAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0)
            } else -1
            delay(1000)
        }
    }

    // 授权仍有效（未开启日记权限，或倒计时未结束）；过期后所有锁重新锁上
    val accessActive = !diaryPermsEnabled || remainSec > 0L

    // 当前查看的日期 key（null = 在列表页）
    var selectedDateKey by remember { mutableStateOf<String?>(null) }
    // Resolved against the loaded groups only to choose the title and the top-bar back action. The
    // animated content below resolves its own key, so it does not depend on this value.
    val selectedGroup = selectedDateKey?.let { key -> allEntries.firstOrNull { it.dateKey == key } }

    // Enabled only while a date is open, so system back first returns to the list and otherwise
    // falls through to the normal back handling.
    BackHandler(enabled = selectedDateKey != null) {
        selectedDateKey = null
    }

    val titleText = if (selectedGroup != null) {
        selectedGroup.dateDisplay
    } else {
        stringResource(R.string.diary_title)
    }

    Scaffold(
        topBar = {
            SettingsSubTopBar(titleText, {
                // The top-bar arrow mirrors the system back: it closes an open date first and
                // leaves the screen only from the list.
                if (selectedGroup != null) selectedDateKey = null else onBack()
            })
        },
        containerColor = c.pageBg
    ) { padding ->
        if (allEntries.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(c.pageBg)
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.Edit, null, modifier = Modifier.size(48.dp), tint = c.paperAccent)
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.diary_empty), color = c.paperMuted, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(4.dp))
                    Text(stringResource(R.string.diary_empty_hint), color = c.paperSubText, fontSize = 12.sp)
                }
            }
        } else {
            // Animating on the key, not on the resolved group, lets each pane resolve its own
            // group inside the lambda. The outgoing detail pane therefore keeps drawing its own
            // entries while the list slides back in.
            AnimatedContent(
                targetState = selectedDateKey,
                modifier = Modifier
                    .fillMaxSize()
                    .background(c.pageBg)
                    .padding(padding),
                transitionSpec = {
                    if (targetState != null) {
                        // 进入日记：从右边滑入
                        slideInHorizontally(animationSpec = tween(300)) { it } + fadeIn(animationSpec = tween(300)) togetherWith
                        // Opening a date, the new pane slides in from a full width to the right
                        // while the list drifts a quarter width left. Fades run 200 ms against 300
                        // ms slides, so the old pane is gone before the motion ends.
                        slideOutHorizontally(animationSpec = tween(300)) { -it / 4 } + fadeOut(animationSpec = tween(200))
                    } else {
                        // 返回列表：从左边滑入
                        slideInHorizontally(animationSpec = tween(300)) { -it / 4 } + fadeIn(animationSpec = tween(300)) togetherWith
                        slideOutHorizontally(animationSpec = tween(300)) { it } + fadeOut(animationSpec = tween(200))
                    }
                },
                label = "diaryTransition"
            ) { key ->
                val group = key?.let { k -> allEntries.firstOrNull { it.dateKey == k } }
                // A null key, or a key that matches no loaded group, shows the list.
                if (group == null) {
                    // 列表页
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A card is drawn as locked unless its date was granted and access is
                        // still active. Locked cards stay clickable and open the lock screen, not
                        // the entries.
                        items(allEntries) { g ->
                            DiaryDateCard(
                                group = g,
                                locked = dateUnlocked[g.dateKey] != true || !accessActive,
                                remainSec = remainSec,
                                onClick = { selectedDateKey = g.dateKey }
                            )
                        }
                    }
                } else if (dateUnlocked[group.dateKey] == true && accessActive) {
                    // Entries are shown only under the same two conditions the list card checks.
                    // This avoids a state where a card drawn as unlocked opens onto a lock screen,
                    // or the reverse.
                    LazyColumn(
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(group.entries) { entry ->
                            DiaryEntryCard(entry)
                        }
                    }
                } else {
                    // The button leaves the diary to ask the TA in the chat; it grants no access.
                    DiaryLockedContent(dateStr = group.dateDisplay, onUnlock = onBack)
                }
            }
        }
    }
}

/**
 * Renders one date in the list. When locked, it swaps the calendar icon for a lock, hides the
 * preview behind a hint and shows a padlock instead of the entry count. When unlocked and
 * remainSec is positive, it adds a countdown badge beside the date.
 */
@Composable
internal fun DiaryDateCard(group: DiaryGroup, locked: Boolean, remainSec: Long, onClick: () -> Unit) {
    val c = LocalSolmeColors.current
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = if (locked) c.paperBg else c.paperCardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = if (locked) 0.dp else 1.dp)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
            if (locked) Icons.Filled.Lock else Icons.Filled.CalendarToday,
            null,
            modifier = Modifier.size(24.dp),
            tint = if (locked) c.paperFaint else c.paperAccent
        )
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(group.dateDisplay, color = if (locked) c.paperMuted else c.paperText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    if (!locked && remainSec > 0) {
                        Spacer(Modifier.width(6.dp))
                        // For 90 seconds this formats 90 / 60 = 1 and 90 % 60 = 30 into the
                        // minutes-and-seconds string; at 59 or fewer it uses the seconds-only
                        // string.
                        val label = if (remainSec >= 60)
                            stringResource(R.string.diary_access_remain_min_sec, remainSec / 60, remainSec % 60)
                        else
                            stringResource(R.string.diary_access_remain_sec, remainSec)
                        Text(label, color = c.paperAccent, fontSize = 10.sp, fontWeight = FontWeight.Medium)
                    }
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    if (locked) stringResource(R.string.diary_locked_hint) else group.preview,
                    color = if (locked) c.paperSubText else c.paperMuted,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                if (locked) "🔒" else stringResource(R.string.diary_entries_count, group.entries.size),
                color = c.paperFaint,
                fontSize = if (locked) 14.sp else 12.sp
            )
        }
    }
}

/**
 * Full-screen placeholder for a locked date, showing the date label, an explanation and a single
 * button that calls onUnlock.
 */
@Composable
private fun DiaryLockedContent(dateStr: String, onUnlock: () -> Unit) {
    val c = LocalSolmeColors.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(c.pageBg),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Filled.Lock, null, modifier = Modifier.size(48.dp), tint = c.paperFaint)
            Spacer(Modifier.height(12.dp))
            Text(stringResource(R.string.diary_of_date, dateStr), color = c.paperText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.diary_locked),
                color = c.paperMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onUnlock,
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = c.paperAccent, contentColor = Color.White)
            ) {
                Text(stringResource(R.string.diary_unlock), fontSize = 14.sp)
            }
        }
    }
}

/**
 * Renders one timed entry as a card, with its time label above the body text.
 */
@Composable
internal fun DiaryEntryCard(entry: DiaryEntry) {
    val c = LocalSolmeColors.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = c.paperCardBg),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(entry.time, color = c.paperFaint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            Text(entry.content, color = c.paperDeep, fontSize = 14.sp, lineHeight = 22.sp)
        }
    }
}

// ========== 数据加载 ==========

private fun loadDiaryGrouped(context: Context, workspaceFolder: String): List<DiaryGroup> {
    // A blank folder name means no TA workspace was found, so there is nothing to read.
    if (workspaceFolder.isBlank()) return emptyList()
    val diaryDir = WorkspaceManager.getDiaryDir(context, workspaceFolder)
    if (!diaryDir.exists() || !diaryDir.isDirectory) return emptyList()

    // Only regular files ending in .md, in any letter case, are read. listFiles returns null when
    // the directory cannot be listed, which also yields an empty list. The descending name order
    // sets the read order, which the stable timestamp sort below keeps for entries with equal
    // timestamps.
    val files = diaryDir.listFiles { f ->
        f.isFile && f.name.endsWith(".md", ignoreCase = true)
    }?.sortedByDescending { it.name } ?: return emptyList()

    val timeHeaderRegex = Regex("(\\d{1,2}[:：]\\d{2})")
    val parsed = mutableListOf<DiaryEntry>()

    for (file in files) {
        try {
            val text = file.readText()
            val dateStr = file.nameWithoutExtension
            val dateDisplay = formatDateDisplay(context, dateStr)

            val lines = text.lines()
            var currentTime: String? = null
            val currentBody = StringBuilder()
            var foundAny = false

            for (line in lines) {
                // Title lines are dropped wherever they appear, so they never reach an entry body.
                if (line.startsWith("# Diary:")) continue

                // A "## " header with no time in it is not a section break; it falls through and
                // is kept as body text of the current section.
                if (line.startsWith("## ")) {
                    val match = timeHeaderRegex.find(line)
                    if (match != null) {
                        // A new time header closes the previous section. Sections whose body is
                        // blank are discarded, not stored as empty entries.
                        if (currentTime != null && currentBody.isNotBlank()) {
                            parsed.add(buildEntry(dateStr, dateDisplay, currentTime, currentBody.toString().trim()))
                            foundAny = true
                        }
                        currentTime = match.value.replace("：", ":")
                        currentBody.clear()
                        continue
                    }
                }
                // Text before the first timed header is discarded here. It survives only through
                // the no-timed-section fallback below.
                if (currentTime != null) {
                    currentBody.append(line).append("\n")
                }
            }

            // Flushes the last section, which no following header would close.
            if (currentTime != null && currentBody.isNotBlank()) {
                parsed.add(buildEntry(dateStr, dateDisplay, currentTime, currentBody.toString().trim()))
                foundAny = true
            }

            // A file with no non-blank timed section becomes a single entry holding every
            // non-title line under the unknown-time label. Unless that label parses as HH:mm, its
            // timestamp is the start of that date. Grouping afterwards keeps
            // first-seen order, so groups are ordered by their newest entry.
            if (!foundAny) {
                // Unlike the timed path, this keeps text under untimed "## " headers and before
                // any header, so the whole file becomes one entry.
                val raw = lines.filter { !it.startsWith("# Diary:") }.joinToString("\n").trim()
                if (raw.isNotBlank()) {
                    parsed.add(buildEntry(dateStr, dateDisplay, context.getString(R.string.diary_unknown_time), raw))
                }
            }
        } catch (e: Exception) {
            // A file that fails to read or parse is logged and skipped, and the remaining files
            // still load.
            SolmeLog.w("DiaryScreen", "Failed to read diary file: ${file.name}", e)
        }
    }

    // 按 timestamp 降序排序（最新日记在最上面），同一天的内容也在内部降序
    val sorted = parsed.sortedByDescending { it.timestamp }

    // 按日期分组
    return sorted.groupBy { it.dateKey }
        .toList()
        .map { (key, entries) -> DiaryGroup(key, entries.first().dateDisplay, entries, entries.first().content.take(80)) }
}

/**
 * Builds one entry and derives the timestamp used to order entries and groups, parsing the date
 * and time together with the device's default locale.
 */
private fun buildEntry(dateStr: String, dateDisplay: String, time: String, body: String): DiaryEntry {
    // A time that fails to parse falls back to the start of the date; if the date also fails,
    // the result is 0, which places the entry at the bottom of the list.
    val timestamp = try {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
        // A label such as the unknown-time string cannot be parsed, so it throws and drops to the
        // date-only parse. A null result from parse also maps to 0.
        sdf.parse("$dateStr $time")?.time ?: 0L
    } catch (_: Exception) {
        try {
            java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).parse(dateStr)?.time ?: 0L
        } catch (_: Exception) { 0L }
    }
    return DiaryEntry(dateStr, dateDisplay, time, body, timestamp)
}

/**
 * Turns a yyyy-MM-dd string into today, yesterday, a short same-year pattern or a long pattern,
 * with both patterns taken from string resources. A string that does not parse is returned
 * unchanged, since the parse error is caught and gives back dateStr.
 */
private fun formatDateDisplay(context: Context, dateStr: String): String {
    return try {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val date = sdf.parse(dateStr) ?: return dateStr
        val cal = Calendar.getInstance().also { it.time = date }
        val today = Calendar.getInstance()
        when {
            // Both checks compare the year and the day of the year against the current calendar,
            // so only a date in the current year can match today or yesterday.
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) ->
                context.getString(R.string.diary_today)
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && cal.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR) - 1 ->
                context.getString(R.string.diary_yesterday)
            cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) ->
                java.text.SimpleDateFormat(context.getString(R.string.diary_date_format_short), java.util.Locale.getDefault()).format(date)
            else ->
                java.text.SimpleDateFormat(context.getString(R.string.diary_date_format_long), java.util.Locale.getDefault()).format(date)
        }
    } catch (_: Exception) { dateStr }
}
