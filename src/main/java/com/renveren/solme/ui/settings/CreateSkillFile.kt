/*
 * Creates a named folder under the skills directory and writes a template SKILL.md into it,
 * returning that file.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.agent.skills.SkillsManager
import java.io.File

// ── SkillsManagementScreen sub-functions ─────────────────────────────────────

internal class CreateSkillFile(private val context: Context, private val folderName: String) {
    operator fun invoke(): File {
        val skillDir = File(SkillsManager.getSkillsDir(context), folderName)
        // mkdirs also builds missing parents; an existing SKILL.md is overwritten below.
        if (!skillDir.exists()) skillDir.mkdirs()
        val file = File(skillDir, "SKILL.md")
        file.writeText(buildSkillTemplate(folderName), Charsets.UTF_8)
        return file
    }
}
