/*
 * Runs the skills screen's file work off the main thread and writes the results into the screen's
 * MutableState holders; two pure text helpers sit alongside. Each launching helper sets its
 * loading or target state around a withContext(Dispatchers.IO) call, so callers pass the holders
 * in and simply observe them change. parseField reads one frontmatter field from a skill file's
 * text.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── SkillsManagementScreen sub-functions ─────────────────────────────────────

/** 重新扫描技能目录（IO 线程），期间 loading = true。 */
internal fun refreshSkills(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    skills: MutableState<List<SkillDirInfo>>,
) {
    scope.launch {
        loading.value = true
        // skills is replaced only after the scan completes, so the old list stays visible during a
        // rescan.
        skills.value = withContext(Dispatchers.IO) { scanSkills(context) }
        loading.value = false
    }
}

/** 读入文件内容后打开编辑器，标题为 displayName。 */
internal fun openEditor(
    scope: CoroutineScope,
    editingContent: MutableState<String?>,
    editingDisplayName: MutableState<String?>,
    editingSkill: MutableState<String?>,
    file: File,
    displayName: String,
) {
    scope.launch {
        // The file is read before any holder changes, so the earlier editor state stays untouched
        // until the new content is ready.
        val content = withContext(Dispatchers.IO) { readEditorContent(file) }
        editingContent.value = content
        editingDisplayName.value = displayName
        // Set last: a non-null path is what switches the screen to the editor.
        editingSkill.value = file.absolutePath
    }
}

/** 进入技能文件夹，列出其中的 .md 文件（SKILL.md 在前）。 */
internal fun openFolder(
    scope: CoroutineScope,
    viewingFolder: MutableState<String?>,
    folderFilesLoading: MutableState<Boolean>,
    context: Context,
    folderFiles: MutableState<List<File>>,
    folderName: String,
) {
    // These are set synchronously before the launch, so the very next composition already shows
    // the folder view with its spinner instead of the previous folder's files.
    viewingFolder.value = folderName
    folderFilesLoading.value = true
    scope.launch {
        folderFiles.value = withContext(Dispatchers.IO) { listSkillFolderFiles(context, folderName) }
        folderFilesLoading.value = false
    }
}

/** 新技能的 SKILL.md 模板：frontmatter（name / display_name / description）+ 正文标题。 */
internal fun buildSkillTemplate(folderName: String): String =
    "---\n" +
        "name: $folderName\n" +
        "display_name: $folderName\n" +
        "description: \n" +
        "---\n\n" +
        "# $folderName\n\n" +
        "在这里写下这个技能要告诉 TA 的内容。\n"

/**
 * 读取 frontmatter（首行 --- 到下一个 ---）中 `key: value` 的值；没有该字段或值为空时返回 null。
 */
internal fun parseField(content: String, key: String): String? {
    val lines = content.lines()
    if (lines.isEmpty() || lines[0].trim() != "---") return null
    for (i in 1 until lines.size) {
        val line = lines[i]
        if (line.trim() == "---") break
        val colon = line.indexOf(':')
        if (colon > 0 && line.substring(0, colon).trim() == key) {
            // For example, with the lines "---", "name: x", "time: 10:30", "description: ", "---":
            // key "time" gives "10:30" because only the first colon splits, and "description"
            // gives null. A key that appears only after the closing "---" is never reached, and
            // the first matching line wins.
            return line.substring(colon + 1).trim().ifBlank { null }
        }
    }
    return null
}
