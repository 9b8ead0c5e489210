/*
 * Recursively deletes the external Solme folder, silently ignoring any exception it throws.
 */
package com.renveren.solme

import android.os.Environment
import java.io.File

fun deleteSolmeWorkspaceFolder() {
    try {
        val solmeDir = File(Environment.getExternalStorageDirectory(), "Solme")
        solmeDir.deleteRecursively()
    } catch (_: Exception) {}
}
