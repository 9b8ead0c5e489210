/*
 * Lists the markdown files in one skill folder; a missing folder gives an empty list.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.agent.skills.SkillsManager
import java.io.File

fun listSkillFolderFiles(context: Context, folderName: String): List<File> {
    val dir = File(SkillsManager.getSkillsDir(context), folderName)
    return (dir.listFiles() ?: emptyArray<File>())
        .filter { it.isFile && it.extension.equals("md", ignoreCase = true) }
        .sortedWith(
            compareByDescending<File> { it.name.equals("SKILL.md", ignoreCase = true) }
                .thenBy { it.name.lowercase() }
        )
}
