/*
 * Builds the main settings page as a vertically scrolling column of titled sections, where each
 * row opens a sub-page through a callback the caller supplies. The three model rows always appear.
 * Every other section is composed only when at least one of its nullable entries is non-null, so
 * callers decide what the page contains by which arguments they pass.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TravelExplore
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renveren.solme.R
import com.renveren.solme.ui.theme.LocalSolmeColors

/**
 * 设置页：通往各个设置子页面。模型三项总在；其余各项只在给了入口时列出（它们的页面由各自的开发进度接入）。
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenModels: () -> Unit,
    onOpenEmbeddings: () -> Unit,
    onOpenWebSearch: () -> Unit,
    onOpenStickers: (() -> Unit)? = null,
    onOpenSkills: (() -> Unit)? = null,
    onOpenTaMigration: (() -> Unit)? = null,
    logsItem: (@Composable () -> Unit)? = null,
    onOpenTheme: (() -> Unit)? = null,
    onOpenHomeBackdrop: (() -> Unit)? = null,
    onOpenFrameRate: (() -> Unit)? = null,
    onOpenAbout: (() -> Unit)? = null,
) {
    val colors = LocalSolmeColors.current
    // Scaffold's inner padding is applied before verticalScroll, so the top bar's space stays
    // outside the scrolled area; the 16.dp horizontal padding comes after it and scrolls with the
    // content.
    Scaffold(
        topBar = { SettingsSubTopBar(title = "设置", onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pv).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
        ) {
            // This section has no null checks, so its three rows are present on every call.
            SettingsSection("模型") {
                SettingsItem(Icons.Default.Cloud, "模型管理", "聊天使用的 API 与本地模型", onOpenModels)
                SettingsItem(Icons.Default.Hub, stringResource(R.string.memory_embedding_model), "记忆向量检索使用的 Embedding 配置", onOpenEmbeddings)
                SettingsItem(Icons.Default.TravelExplore, "联网搜索", "TA 搜索网页时使用的服务", onOpenWebSearch)
            }
            // For example, passing only onOpenSkills gives a chat section with just the skills
            // row, and passing neither drops the section and its title together.
            if (onOpenStickers != null || onOpenSkills != null) {
                SettingsSection("聊天") {
                    onOpenStickers?.let { SettingsItem(Icons.Default.EmojiEmotions, stringResource(R.string.sticker_settings_title), "", it) }
                    onOpenSkills?.let { SettingsItem(Icons.Default.Extension, "技能", "管理 TA 可以使用的技能", it) }
                }
            }
            if (onOpenTaMigration != null || logsItem != null) {
                SettingsSection("数据") {
                    onOpenTaMigration?.let { SettingsItem(Icons.Default.SwapHoriz, "TA 导出 / 导入", "备份 TA 或迁移到另一台设备", it) }
                    // logsItem is a whole composable row rather than a click callback, so the
                    // caller decides what that row shows and does, for example by passing
                    // ShareLogsItem.
                    logsItem?.invoke()
                }
            }
            if (onOpenTheme != null || onOpenHomeBackdrop != null || onOpenFrameRate != null) {
                SettingsSection("外观") {
                    onOpenTheme?.let { SettingsItem(Icons.Default.Palette, "主题", "", it) }
                    onOpenHomeBackdrop?.let { SettingsItem(Icons.Default.Wallpaper, "首页背景", "", it) }
                    onOpenFrameRate?.let { SettingsItem(Icons.Default.Speed, "屏幕刷新率", "", it) }
                }
            }
            // The about section has a single entry, so whether it appears depends only on
            // onOpenAbout.
            onOpenAbout?.let {
                SettingsSection("关于") {
                    SettingsItem(Icons.Default.Info, "关于与支持", "", it)
                }
            }
        }
    }
}
