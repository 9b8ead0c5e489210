package com.renveren.solme.ui.ta

import com.renveren.solme.data.model.TA

/** Performs rename I/O then updates UI and dismisses (call from coroutine). */
internal suspend fun renameTaAndDismiss(
    context: android.content.Context,
    ta: TA,
    trimmed: String,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
    showRename: androidx.compose.runtime.MutableState<Boolean>
) {
    // If the IO rename throws, the dialog stays open and no callback runs.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { renameTa(context, ta, trimmed) }
    showRename.value = false
    onDismiss()
    onDeleted()
}
