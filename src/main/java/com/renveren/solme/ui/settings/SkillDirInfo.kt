package com.renveren.solme.ui.settings

import java.io.File

/**
 * 扫描到的 skill 目录信息。
 */
internal data class SkillDirInfo(
    val folderName: String,
    val skillFile: File,
    val content: String,
    val displayName: String,
    val description: String,
    val hasSkillFile: Boolean,
    val isFolder: Boolean
)
