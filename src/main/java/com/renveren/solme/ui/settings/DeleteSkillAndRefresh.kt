/*
 * Deletes a skill's folder on the IO dispatcher, then reloads the skill list.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteSkillAndRefresh(
    private val context: Context,
    private val skill: SkillDirInfo,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val skills: MutableState<List<SkillDirInfo>>,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) { DeleteSkillFolder(context, skill)() }
        // Runs only after the deletion returns, so the reload no longer finds the folder.
        refreshSkills(scope, loading, context, skills)
    }
}
