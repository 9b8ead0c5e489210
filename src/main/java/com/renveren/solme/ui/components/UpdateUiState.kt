package com.renveren.solme.ui.components

import java.io.File

/**
 * 更新弹窗的流程状态机：
 * Choice(选择怎么更新) → Downloading(应用内下载中) → InstallPending(下载完成，待装)
 *
 * Choice and Failed carry no data, so one shared instance serves every use.
 */
sealed interface UpdateUiState {
    /** 选择阶段（应用内下载 / 去浏览器下载） */
    object Choice : UpdateUiState              // 初始选择状态
    /** 应用内下载中。percent>=0 且 total>0 时给确定进度，否则走不定长 */
    data class Downloading(                    // 下载中状态
        val percent: Int,
        val downloaded: Long,
        val total: Long,
    ) : UpdateUiState

    /** 下载失败，可重试或改走浏览器 */
    object Failed : UpdateUiState              // 下载失败状态
    /** 已下载完成，等待用户装；file 已就绪，点按钮即可再次唤起安装器 */
    data class InstallPending(                 // 待安装状态
        val file: File,
    ) : UpdateUiState
}
