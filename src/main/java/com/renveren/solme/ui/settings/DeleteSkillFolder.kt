/*
 * Recursively removes the folder named by the skill under the skills directory; a missing folder
 * is left alone.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import com.renveren.solme.agent.skills.SkillsManager
import java.io.File

internal class DeleteSkillFolder(private val context: Context, private val skill: SkillDirInfo) {
    operator fun invoke() {
        val dir = File(SkillsManager.getSkillsDir(context), skill.folderName)
        if (dir.exists()) dir.deleteRecursively()
    }
}
