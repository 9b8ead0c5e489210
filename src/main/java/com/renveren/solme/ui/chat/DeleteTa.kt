/*
 * Deletes a TA on the IO dispatcher, then notifies the caller.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.data.model.TA
import com.renveren.solme.ui.ta.deleteTaDirect

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteTaAndNotify(
    onDeleteTa: () -> Unit,
    context: Context,
    ta: TA,
    deleteWorkspace: Boolean,
    deleteAttached: Boolean,
) {
    withContext(Dispatchers.IO) {
        deleteTaDirect(context, ta, deleteWorkspace, deleteAttached)
    }
    // This runs on the caller's context only after the deletion returns. If the deletion throws,
    // the callback is skipped.
    onDeleteTa()
}
