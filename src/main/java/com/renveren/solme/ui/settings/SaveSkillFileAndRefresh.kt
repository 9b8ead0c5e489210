/*
 * Saves edited text to a skill file on the IO dispatcher, then closes the editor by clearing the
 * editing marker and reloads the skill list.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SaveSkillFileAndRefresh(
    private val editingFile: File,
    private val newContent: String,
    private val editingSkill: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val skills: MutableState<List<SkillDirInfo>>,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) { WriteSkillFile(editingFile, newContent)() }
        // Cleared only after the write returns; a failed write throws first, leaving the editor
        // open.
        editingSkill.value = null
        refreshSkills(scope, loading, context, skills)
    }
}
