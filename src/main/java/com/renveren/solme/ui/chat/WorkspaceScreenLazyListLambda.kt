/*
 * LazyColumn content lambda that passes its list scope and all captured screen state to
 * workspaceScreenItems unchanged.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.io.File
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref

class WorkspaceScreenLazyListLambda(
    private val files: List<File>,
    private val fileRef: Ref.ObjectRef<File>,
    private val context: Context,
    private val fileActionFor: MutableState<File>,
    private val editingFileContent: MutableState<String>,
    private val lastEditingFile: MutableState<File>,
    private val lastEditingContent: MutableState<String>,
    private val editingFile: MutableState<File>,
    private val dateFormat: SimpleDateFormat
) : Function1<LazyListScope, Unit> {
    override fun invoke(
        `$this$LazyColumn`: LazyListScope
    ) {
        // The LazyListScope receiver goes last, after the captured values in constructor order.
        // The MutableState objects are passed as references, not copies, so any writes made
        // through them change the caller's state.
        workspaceScreenItems(
            files,
            fileRef,
            context,
            fileActionFor,
            editingFileContent,
            lastEditingFile,
            lastEditingContent,
            editingFile,
            dateFormat,
            `$this$LazyColumn`
        )
    }
}
