/*
 * Chooses what opening a skill does: folder skills show their file listing, while single-file
 * skills open straight in the editor.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class OpenSkillAction(
    private val skill: SkillDirInfo,
    private val scope: CoroutineScope,
    private val viewingFolder: MutableState<String?>,
    private val folderFilesLoading: MutableState<Boolean>,
    private val context: Context,
    private val folderFiles: MutableState<List<File>>,
    private val editingContent: MutableState<String?>,
    private val editingDisplayName: MutableState<String?>,
    private val editingSkill: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // openFolder gets the folder name and the listing state; the editor branch passes the
        // skill file's name as its display label.
        if (skill.isFolder) {
            openFolder(scope, viewingFolder, folderFilesLoading, context, folderFiles, skill.folderName)
        } else {
            openEditor(
                scope, editingContent, editingDisplayName, editingSkill,
                skill.skillFile, skill.skillFile.name,
            )
        }
    }
}
