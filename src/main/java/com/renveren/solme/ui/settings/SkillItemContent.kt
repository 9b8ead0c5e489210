/*
 * Renders one row of a lazy skill list. invoke picks the SkillDirInfo at the index, builds two
 * callbacks from it and the shared state, and passes them with the skill to SkillListItem. The
 * open-folder callback receives the folder, file-list and editor states, while the delete callback
 * receives only the loading flag and the skill list. The callbacks hold the same MutableState
 * objects the caller passed in, so both sides work on one set of state.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class SkillItemContent(
    private val items: List<SkillDirInfo>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val viewingFolder: MutableState<String?>,
    private val folderFilesLoading: MutableState<Boolean>,
    private val folderFiles: MutableState<List<File>>,
    private val editingContent: MutableState<String?>,
    private val editingDisplayName: MutableState<String?>,
    private val editingSkill: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val skills: MutableState<List<SkillDirInfo>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val skill = items[index]
        // Remembered per skill, scope and context, so recomposing the row reuses the callback
        // until one of these changes.
        val onOpenFolder = remember(skill, coroutineScope, context) {
            OpenSkillAction(
                skill = skill,
                scope = coroutineScope,
                viewingFolder = viewingFolder,
                folderFilesLoading = folderFilesLoading,
                context = context,
                folderFiles = folderFiles,
                editingContent = editingContent,
                editingDisplayName = editingDisplayName,
                editingSkill = editingSkill
            )
        }
        // Same keys as the open callback, so deleting always targets the skill this row currently
        // shows.
        val onDelete = remember(coroutineScope, context, skill) {
            LaunchDeleteSkill(
                scope = coroutineScope,
                context = context,
                skill = skill,
                loading = loading,
                skills = skills
            )
        }
        SkillListItem(skill, onOpenFolder, onDelete)
    }
}
