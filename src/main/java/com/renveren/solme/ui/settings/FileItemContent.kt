/*
 * Renders one row of a lazy file list: invoke takes the file at the given index, builds an open
 * callback from that file, the shared coroutine scope and the three editing states, and hands both
 * to FileListItem.
 */
package com.renveren.solme.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class FileItemContent(
    private val items: List<File>,
    private val coroutineScope: CoroutineScope,
    private val editingContent: MutableState<String?>,
    private val editingDisplayName: MutableState<String?>,
    private val editingSkill: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        // Keyed on scope and file, so the same callback is kept across recompositions and rebuilt
        // only when either of them changes.
        val onOpen = remember(coroutineScope, file) {
            OpenSkillFileEditor(
                file = file,
                scope = coroutineScope,
                editingContent = editingContent,
                editingDisplayName = editingDisplayName,
                editingSkill = editingSkill
            )
        }
        FileListItem(file, onOpen)
    }
}
