/*
 * Checks once for a newer app version and for announcements, then shows at most one dialog at a
 * time: the update dialog if the remote version is newer, otherwise an unread announcement.
 * UpdateDialog keeps a remembered UpdateUiState that moves from Choice to Downloading and then to
 * either InstallPending or Failed; startDownload makes these moves from a coroutine. Announcement
 * progress is stored in a private SharedPreferences file. pickAnnouncement reads the highest read
 * id and the day the user chose to hide announcements, and the callbacks in VersionCheckHost write
 * them.
 */
package com.renveren.solme.ui.components

import android.content.Context
import android.content.SharedPreferences
import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.update.VersionChecker
import com.renveren.solme.ui.chat.MarkdownTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * These keys are read by pickAnnouncement and written by the announcement callbacks in
 * VersionCheckHost, so both sides must use the same names.
 */
private const val ANN_PREFS = "announcements"
private const val ANN_LAST_READ = "last_read_id"   // 已读的最大 id
private const val ANN_DISMISS_DATE = "dismiss_date" // 当天"不再提示"的日期（yyyyMMdd）

/** 更新弹窗：变更内容(Markdown) + 选择阶段的「立即更新 / 浏览器下载 / (稍后)」；强制更新不可关闭也不可稍后 */
@Composable
fun UpdateDialog(
    versionName: String,
    changelog: String,
    mandatory: Boolean,
    downloadUrl: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state starts at Choice each time the dialog enters composition, so a dialog that is
    // closed and shown again begins from the choice screen.
    val state = remember { mutableStateOf<UpdateUiState>(UpdateUiState.Choice) }
    // This value is computed once per context and is only used to pick the InstallPending text.
    // The install button checks canInstall again when it is clicked.
    val hasPermission = remember(context) { VersionChecker.canInstall(context) }

    // 强制更新或下载中禁止点击外部关闭
    val nonDismissable = mandatory || state.value is UpdateUiState.Downloading

    // When nonDismissable is true, taps outside the dialog and the back action are ignored. The
    // only way out is then a button.
    AlertDialog(
        onDismissRequest = { if (!nonDismissable) onDismiss() },
        title = {
            Text(stringResource(
                when (state.value) {
                    is UpdateUiState.Downloading -> R.string.update_downloading
                    is UpdateUiState.Failed -> R.string.update_failed_title
                    else -> R.string.update_dialog_title
                }
            ))
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The version line and changelog are hidden during a download, so the body shows
                // only the progress.
                if (state.value !is UpdateUiState.Downloading) {
                    Text(stringResource(R.string.update_dialog_new_version, versionName),
                        color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
                    if (changelog.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                        MarkdownTextView(
                            markdown = changelog,
                            textColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                            fontSize = 13.sp, lineHeight = 20.sp, modifier = Modifier.fillMaxWidth()
                        )
                    }
                }

                when (val s = state.value) {
                    is UpdateUiState.Downloading -> {
                        Spacer(modifier = Modifier.height(6.dp))
                        // A negative percent or an unknown total gives an indeterminate bar and
                        // just the downloaded byte count. The first state that startDownload sets,
                        // Downloading(-1, 0, -1), always takes this branch until real progress
                        // arrives.
                        if (s.percent < 0 || s.total <= 0) {
                            // 总大小未知：只报数值不给比例
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                stringResource(R.string.update_downloaded_fmt, Formatter.formatShortFileSize(context, s.downloaded)),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 12.5.sp
                            )
                        } else {
                            // Here percent is taken to be 0–100, so it is scaled to the 0–1
                            // progress fraction; for example, 42 becomes 0.42.
                            LinearProgressIndicator(
                                progress = s.percent / 100f, modifier = Modifier.fillMaxWidth()
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                stringResource(R.string.update_progress_fmt,
                                    s.percent,
                                    Formatter.formatShortFileSize(context, s.downloaded),
                                    Formatter.formatShortFileSize(context, s.total)),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                fontSize = 12.5.sp
                            )
                        }
                    }
                    is UpdateUiState.InstallPending -> {
                        Spacer(modifier = Modifier.height(10.dp))
                        // 是否已有安装权限决定描述文案
                        Text(
                            stringResource(
                                if (hasPermission) R.string.update_install_ready else R.string.update_install_pending
                            ),
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
                            fontSize = 13.sp, lineHeight = 20.sp
                        )
                    }
                    // These two states add nothing below the version text; their actions live only
                    // in the buttons.
                    UpdateUiState.Choice, UpdateUiState.Failed -> {}
                }
            }
        },
        confirmButton = {
            when (val s = state.value) {
                // Downloading falls into the empty else branch, so no confirm button is offered
                // and a second download cannot be started while one is running.
                UpdateUiState.Choice -> {
                    // 应用内下载（主按钮）
                    TextButton(onClick = {
                        startDownload(scope, state, context, downloadUrl, versionName)
                    }) { Text(stringResource(R.string.update_in_app)) }
                }
                is UpdateUiState.InstallPending -> {
                    // Permission is checked at click time. If install is allowed, the kept file is
                    // installed; if not, the user is sent to grant permission and can press this
                    // button again afterwards.
                    TextButton(onClick = {
                        if (VersionChecker.canInstall(context)) VersionChecker.installApk(context, s.file)
                        else VersionChecker.requestInstallPermission(context)
                    }) { Text(stringResource(R.string.update_grant_install)) }
                }
                is UpdateUiState.Failed -> {
                    // 失败态给"重试"+"去浏览器"
                    TextButton(onClick = {
                        startDownload(scope, state, context, downloadUrl, versionName)
                    }) { Text(stringResource(R.string.update_retry)) }
                }
                else -> {}
            }
        },
        dismissButton = {
            when (state.value) {
                // Choice and Failed both offer a browser download. The "later" button only appears
                // when the update is not mandatory, so a mandatory update cannot be closed from
                // here.
                UpdateUiState.Choice -> {
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { VersionChecker.openDownload(context, downloadUrl) }) {
                            Text(stringResource(R.string.update_browser))
                        }
                        if (!mandatory) TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_later)) }
                    }
                }
                UpdateUiState.Failed -> {
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(onClick = { VersionChecker.openDownload(context, downloadUrl) }) {
                            Text(stringResource(R.string.update_browser))
                        }
                        if (!mandatory) TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_later)) }
                    }
                }
                else -> {}
            }
        }
    )
}

/**
 * Runs one download in the dialog's composition scope, so the coroutine is cancelled if the dialog
 * leaves composition. Progress callbacks replace the state with a new Downloading value, which
 * recomposes the progress bar.
 */
private fun startDownload(
    scope: CoroutineScope,
    state: MutableState<UpdateUiState>,
    context: android.content.Context,
    downloadUrl: String,
    versionName: String
) {
    // The state is set before launching so the dialog switches to an indeterminate bar and blocks
    // dismissal even before the first progress callback arrives.
    state.value = UpdateUiState.Downloading(-1, 0L, -1L)
    scope.launch {
        val file = VersionChecker.downloadApk(context, downloadUrl, versionName) { p, d, t ->
            state.value = UpdateUiState.Downloading(p, d, t)
        }
        // A null file from downloadApk is treated as failure, which offers retry and the browser
        // fallback.
        if (file == null) {
            state.value = UpdateUiState.Failed
        } else {
            // 下载完成后直接唤起一次安装；没有权限则先去授权
            if (VersionChecker.canInstall(context)) VersionChecker.installApk(context, file)
            else VersionChecker.requestInstallPermission(context)
            // InstallPending is set whether or not the install was started. It keeps the file so
            // the user can install again after granting permission or cancelling the installer.
            state.value = UpdateUiState.InstallPending(file)
        }
    }
}

/**
 * Gives today's date in the device's default time zone as an eight-digit string. Locale.US keeps
 * the digits ASCII so stored and fresh values compare equal.
 */
private fun todayStr(): String =
    SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

/**
 * 倒序遍历公告列表，挑出第一条 id 比 last_read_id 大的;
 * 非强制且今天点过"今天不再提示"则跳过。
 */
private fun pickAnnouncement(
    list: List<VersionChecker.Announcement>,
    prefs: SharedPreferences
): VersionChecker.Announcement? {
    // With an empty list there is nothing to show, and the preferences are not read.
    if (list.isEmpty()) return null
    // The default of 0 means that, before anything has been read, any announcement with a positive
    // id counts as unread.
    val lastRead = prefs.getInt(ANN_LAST_READ, 0)
    // The dismissal only counts on the day it was stored. On a later day the string differs and
    // non-mandatory announcements show again.
    val dismissedToday = prefs.getString(ANN_DISMISS_DATE, "") == todayStr()
    // Searching the reversed list returns the last matching entry in list order. For example, with
    // ids [1, 2, 3], lastRead 2 and no dismissal today, it picks 3; if id 3 is not mandatory and
    // was dismissed today, it returns null.
    return list.reversed().firstOrNull { a ->
        a.id > lastRead && (a.mandatory || !dismissedToday)
    }
}

/** 公告弹窗：标题 + Markdown 正文。非强制可"今天不再提示"或直接"已阅"。 */
@Composable
fun AnnouncementDialog(
    title: String,
    content: String,
    mandatory: Boolean,
    okText: String,
    dismissTodayText: String,
    onRead: () -> Unit,
    onDismissToday: () -> Unit
) {
    // Outside taps on a non-mandatory announcement count as "not today". Mandatory announcements
    // ignore them and can only be closed with the confirm button.
    AlertDialog(
        onDismissRequest = { if (!mandatory) onDismissToday() },
        title = { Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold) },
        text = {
            MarkdownTextView(
                markdown = content,
                textColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                fontSize = 14.sp, lineHeight = 21.sp, modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = { TextButton(onClick = onRead) { Text(okText) } },
        dismissButton = {
            if (!mandatory) TextButton(onClick = onDismissToday) { Text(dismissTodayText) }
        }
    )
}

/** 后台查版本 + 公告，有更新优先弹版本，否则弹未读公告 */
@Composable
fun VersionCheckHost(localVersionCode: Int) {
    // Both values are filled by the single fetch below. Clearing remote when the update dialog
    // closes lets the when fall through to the announcement.
    var remote by remember { mutableStateOf<VersionChecker.RemoteVersion?>(null) }
    // The onRead callback below stores the larger of the saved id and this announcement's id, so
    // reading an older entry never lowers lastRead.
    var ann by remember { mutableStateOf<VersionChecker.Announcement?>(null) }
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(ANN_PREFS, android.content.Context.MODE_PRIVATE) }

    // With Unit as the key, the fetch runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        val fr = VersionChecker.fetchAll()
        // remote is only set when the fetched version is newer than localVersionCode, so an older
        // or equal version shows no dialog.
        if (fr.version != null && VersionChecker.isNewer(fr.version, localVersionCode)) remote = fr.version
        // The announcement is picked even when an update is pending; it waits in ann until the
        // update dialog is closed.
        ann = pickAnnouncement(fr.announcements, prefs)
    }

    when {
        // 版本更新弹窗优先，关掉后才轮到公告
        remote != null -> UpdateDialog(remote!!.versionName, remote!!.changelog, remote!!.mandatory, remote!!.downloadUrl) { remote = null }
        else -> ann?.let { a ->
            AnnouncementDialog(
                title = a.title, content = a.content, mandatory = a.mandatory,
                okText = stringResource(R.string.announcement_ok),
                dismissTodayText = stringResource(R.string.announcement_dismiss_today),
                onRead = {
                    prefs.edit().putInt(ANN_LAST_READ, maxOf(prefs.getInt(ANN_LAST_READ, 0), a.id)).apply()
                    ann = null
                },
                onDismissToday = {
                    if (!a.mandatory) {
                        // Storing today's date hides all non-mandatory announcements for the rest
                        // of the day, but it does not mark this one as read. It will show again on
                        // a later day.
                        prefs.edit().putString(ANN_DISMISS_DATE, todayStr()).apply()
                        // For a mandatory announcement this branch is skipped, so ann stays set
                        // and the dialog remains until onRead.
                        ann = null
                    }
                }
            )
        }
    }
}
