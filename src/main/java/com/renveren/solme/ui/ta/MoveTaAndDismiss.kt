package com.renveren.solme.ui.ta

import com.renveren.solme.data.model.TA
import com.renveren.solme.data.model.TagGroup

/** Performs move I/O then updates UI and dismisses (call from coroutine). */
internal suspend fun moveTaAndDismiss(
    context: android.content.Context,
    ta: TA,
    group: TagGroup,
    onDismiss: () -> Unit,
    onDeleted: () -> Unit,
    showMoveGroup: androidx.compose.runtime.MutableState<Boolean>
) {
    // State and callbacks change only after the save completes; a thrown error skips all three.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { moveTa(context, ta, group) }
    showMoveGroup.value = false
    onDismiss()
    onDeleted()
}
