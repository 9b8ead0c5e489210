/*
 * Click handler for one workspace entry. Directories and most files go to fileActionFor for the
 * action menu. A file whose whole name is four digits, hyphen, two digits, hyphen, two digits and
 * ".md" is read instead and opened straight in the editor.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.workspace.WorkspaceManager
import java.io.File

internal class WorkspaceFileOpenAction(
    private val file: File,
    private val context: Context,
    private val fileActionFor: MutableState<File>,
    private val editingFileContent: MutableState<String>,
    private val lastEditingFile: MutableState<File>,
    private val lastEditingContent: MutableState<String>,
    private val editingFile: MutableState<File>
) : () -> Unit {
    override fun invoke() {
        if (file.isDirectory) {
            fileActionFor.value = file
        } else if (file.name.matches(Regex("\\d{4}-\\d{2}-\\d{2}\\.md"))) {
            // editingFile is assigned last, so when it changes, the content and the last-edit
            // snapshot already hold this file's text.
            editingFileContent.value = WorkspaceManager.readAnyFile(file, context)
            lastEditingFile.value = file
            lastEditingContent.value = editingFileContent.value
            editingFile.value = file
        } else {
            fileActionFor.value = file
        }
    }
}
