/*
 * Runs the ta deletion on the IO dispatcher, then calls onDeleted back on the caller's dispatcher
 * once deleteTaDirect has returned.
 */
package com.renveren.solme.ui.ta

import android.content.Context
import com.renveren.solme.data.model.TA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// deletes ta
suspend fun deleteTaAndNotify(
    context: Context,
    ta: TA,
    deleteWorkspace: Boolean,
    deleteAttached: Boolean,
    onDeleted: () -> Unit
) {
    withContext(Dispatchers.IO) {
        deleteTaDirect(
            context,
            ta,
            deleteWorkspace,
            deleteAttached
        )
    }
    // Reached only if deleteTaDirect returns without throwing.
    onDeleted()
}
