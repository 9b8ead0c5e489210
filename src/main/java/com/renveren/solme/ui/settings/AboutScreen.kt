/*
 * Shows the installed version with a check-update item, a support entry and the changelog list.
 * Changelogs are fetched once when the screen enters composition and again on each manual check,
 * always sorted with ChangelogVersionDescending before display. A check moves checkState to
 * CHECKING and then to ERROR, NEWEST or back to IDLE; a newer remote version is placed in update,
 * which keeps UpdateDialog open until its callback clears it.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.renveren.solme.R
import com.renveren.solme.data.update.VersionChecker
import com.renveren.solme.ui.components.UpdateDialog
import com.renveren.solme.ui.theme.LocalSolmeColors
import kotlinx.coroutines.launch

/**
 * 子页面：关于 Solme —— 当前版本、检查更新、更新日志（新→旧）、支持作者。
 */
@Composable
fun AboutScreen(onBack: () -> Unit = {}, onSupport: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val scope = rememberCoroutineScope()
    val packageInfo = remember { context.packageManager.getPackageInfo(context.packageName, 0) }
    // The long version code is narrowed to Int for comparison in VersionChecker.isNewer.
    val localVersionCode = remember { PackageInfoCompat.getLongVersionCode(packageInfo).toInt() }
    // When versionName is null, the numeric code is shown instead.
    val localVersionName = packageInfo.versionName ?: localVersionCode.toString()

    var checkState by remember { mutableStateOf(CheckUpdateState.IDLE) }
    var update by remember { mutableStateOf<VersionChecker.RemoteVersion?>(null) }
    var changelogs by remember { mutableStateOf<List<VersionChecker.Changelog>>(emptyList()) }

    // Runs once per entry into composition and assigns the sorted list even when it is empty.
    LaunchedEffect(Unit) {
        changelogs = VersionChecker.fetchAll().changelogs.sortedWith(ChangelogVersionDescending())
    }

    Scaffold(
        topBar = { SettingsSubTopBar(title = "关于 Solme", onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pv)
                .verticalScroll(rememberScrollState())
        ) {
            SettingsSection("版本") {
                SettingsItem(
                    icon = Icons.Default.SystemUpdate,
                    title = "检查更新",
                    subtitle = when (checkState) {
                        CheckUpdateState.IDLE -> "当前版本 $localVersionName"
                        CheckUpdateState.CHECKING -> "正在检查…"
                        CheckUpdateState.NEWEST -> "已是最新版本（$localVersionName）"
                        CheckUpdateState.ERROR -> "检查失败，请稍后重试"
                    },
                    onClick = {
                        if (checkState != CheckUpdateState.CHECKING) {
                            // Repeated taps are ignored while a check is in flight, because the
                            // click handler first tests for CHECKING.
                            checkState = CheckUpdateState.CHECKING
                            scope.launch {
                                val fr = VersionChecker.fetchAll()
                                // On a manual check, an empty changelog result keeps the list
                                // already shown rather than clearing it.
                                if (fr.changelogs.isNotEmpty()) {
                                    changelogs = fr.changelogs.sortedWith(ChangelogVersionDescending())
                                }
                                // A null version means the fetch failed, giving ERROR. A newer
                                // version is stored in update and the state returns to IDLE, so
                                // the subtitle again shows the current version while the dialog is
                                // open. Any other result gives NEWEST.
                                checkState = when {
                                    fr.version == null -> CheckUpdateState.ERROR
                                    VersionChecker.isNewer(fr.version, localVersionCode) -> {
                                        update = fr.version
                                        CheckUpdateState.IDLE
                                    }
                                    else -> CheckUpdateState.NEWEST
                                }
                            }
                        }
                    }
                )
                SettingsItem(
                    icon = Icons.Default.Favorite,
                    title = stringResource(R.string.about_support),
                    subtitle = "",
                    onClick = onSupport
                )
            }

            // The changelog section stays hidden until at least one entry has arrived.
            if (changelogs.isNotEmpty()) {
                SettingsSection("更新日志") {
                    changelogs.forEach { log ->
                        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp)) {
                            // The date is appended after a separator only when it is not blank.
                            Text(
                                if (log.date.isNotBlank()) "${log.versionName} · ${log.date}" else log.versionName,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Spacer(Modifier.height(4.dp))
                            Text(
                                log.content,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 13.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            }
        }
    }

    // Dismissing the dialog sets update to null, which removes it on the next recomposition.
    update?.let { v ->
        UpdateDialog(v.versionName, v.changelog, v.mandatory, v.downloadUrl) { update = null }
    }
}
