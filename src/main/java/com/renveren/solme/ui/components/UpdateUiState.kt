package com.renveren.solme.ui.components

import java.io.File

// 更新 UI 状态
sealed interface UpdateUiState {
    /**
     * Choice and Failed carry no data, so one shared instance serves every use.
     */
    object Choice : UpdateUiState              // 初始选择状态
    data class Downloading(                    // 下载中状态
        val percent: Int,
        val downloaded: Long,
        val total: Long,
    ) : UpdateUiState

    object Failed : UpdateUiState              // 下载失败状态
    data class InstallPending(                 // 待安装状态
        val file: File,
    ) : UpdateUiState
}
