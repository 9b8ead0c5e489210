/*
 * Builds the skill list from the skills directory. Each subfolder gives one entry from its
 * SKILL.md or fallback markdown file, and each loose top-level markdown file gives another.
 * Display name and description come from parseField, falling back to the folder or file name and
 * an empty string.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.agent.skills.SkillsManager
import com.renveren.solme.util.SolmeLog
import java.io.File

internal fun scanSkills(context: Context): List<SkillDirInfo> {
    val skillsDir = SkillsManager.getSkillsDir(context)
    SolmeLog.d("SkillsManagement", "skills dir: ${skillsDir.absolutePath}, exists=${skillsDir.exists()}, canRead=${skillsDir.canRead()}")
    // listFiles returns null for a missing or unreadable directory, so the scan then yields an
    // empty list.
    val files = skillsDir.listFiles() ?: emptyArray()
    SolmeLog.d("SkillsManagement", "listFiles count: ${files.size}, names: ${files.map { it.name }}")
    val results = mutableListOf<SkillDirInfo>()

    files.filter { it.isDirectory }.forEach { dir ->
        val skillMd = File(dir, "SKILL.md")
        // Without a SKILL.md, a folder falls back to its first markdown file by name.
        val mdFile = when {
            skillMd.exists() -> skillMd
            else -> dir.listFiles()?.filter { it.isFile && it.extension.equals("md", ignoreCase = true) }?.minByOrNull { it.name }
        } ?: return@forEach
        // A read failure still adds an entry with empty content, so its names fall back to
        // defaults.
        val content = runCatching { mdFile.readText() }.getOrDefault("")
        results.add(SkillDirInfo(
            folderName = dir.name, skillFile = mdFile, content = content,
            displayName = parseField(content, "display_name") ?: dir.name,
            description = parseField(content, "description") ?: "",
            mdFile == skillMd, true,
        ))
    }

    files.filter { it.isFile && it.extension.equals("md", ignoreCase = true) }.forEach { file ->
        if (!file.name.equals("SKILL.md", ignoreCase = true)) {
            val content = runCatching { file.readText() }.getOrDefault("")
            results.add(SkillDirInfo(
                folderName = file.nameWithoutExtension, skillFile = file, content = content,
                displayName = parseField(content, "display_name") ?: file.nameWithoutExtension,
                description = parseField(content, "description") ?: "",
                true, false,
            ))
        }
    }

    // Sorting ignores case, so "beta" comes before "Gamma".
    return results.sortedBy { it.displayName.lowercase() }
}
