/*
 * Wraps opening one file in the editor as a no-argument callback, labelling it with the file's own
 * name; the same instance can be invoked repeatedly.
 */
package com.renveren.solme.ui.settings

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class OpenSkillFileEditor(
    private val file: File,
    private val scope: CoroutineScope,
    private val editingContent: MutableState<String?>,
    private val editingDisplayName: MutableState<String?>,
    private val editingSkill: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openEditor(scope, editingContent, editingDisplayName, editingSkill, file, file.name)
    }
}
