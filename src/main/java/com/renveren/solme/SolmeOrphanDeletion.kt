/*
 * Deletes the Solme workspace folder on the IO dispatcher, then resumes on the caller's context to
 * clear the deleting flag, close the dialog, record that the orphan check has run, and show a
 * toast.
 */
package com.renveren.solme

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteOrphanSolmeAndNotify(
    context: Context,
    deletingState: MutableState<Boolean>,
    showDialogState: MutableState<Boolean>,
) {
    withContext(Dispatchers.IO) {
        deleteSolmeWorkspaceFolder()
    }
    deletingState.value = false
    showDialogState.value = false
    markChecked(context)
    Toast.makeText(context, context.getString(R.string.orphan_solme_deleted), Toast.LENGTH_SHORT).show()
}

/** Records that the orphan-data check has run, so checkOrphanDataOnStart skips it from now on. */
private fun markChecked(context: Context) {
    // apply() updates the in-memory value at once and writes to disk asynchronously.
    context.getSharedPreferences("solme_data", Context.MODE_PRIVATE).edit()
        .putBoolean("orphan_solme_checked", true).apply()
}
