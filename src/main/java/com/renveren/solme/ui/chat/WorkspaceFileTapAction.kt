/*
 * Tap handler that opens the action menu only for files; tapping a directory leaves fileActionFor
 * unchanged.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState
import java.io.File

internal class WorkspaceFileTapAction(
    private val file: File,
    private val fileActionFor: MutableState<File>
) : () -> Unit {
    override fun invoke() {
        if (!file.isDirectory) {
            fileActionFor.value = file
        }
    }
}
