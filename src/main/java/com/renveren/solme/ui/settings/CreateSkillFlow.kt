/*
 * Runs the new-skill sequence: the file is created off the main thread, then the dialog closes,
 * the list reloads, and the new SKILL.md opens in the editor.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CreateSkillFlow(
    private val context: Context,
    private val folderName: String,
    private val showNewDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val skills: MutableState<List<SkillDirInfo>>,
    private val editingContent: MutableState<String?>,
    private val editingDisplayName: MutableState<String?>,
    private val editingSkill: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // File writing runs on the IO dispatcher; the state updates that follow resume in the
        // caller's context.
        val file = withContext(Dispatchers.IO) { CreateSkillFile(context, folderName)() }
        showNewDialog.value = false
        refreshSkills(scope, loading, context, skills)
        openEditor(scope, editingContent, editingDisplayName, editingSkill, file, "SKILL.md")
    }
}
