/*
 * Imports a user-picked TA archive: the uri's bytes are copied to a fixed cache zip on the IO
 * dispatcher, and TAMigrationManager imports that file while pushing progress strings into
 * importProgress. Back on the caller's context, the function clears the importing flag, records
 * success or the error message, and reloads the TA list from DataStore.
 */
package com.renveren.solme.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.renveren.solme.R
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.migration.TAMigrationManager
import com.renveren.solme.data.model.TA
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runTaImport(
    context: Context,
    uri: Uri,
    importProgress: MutableState<String?>,
    importing: MutableState<Boolean>,
    importSucceeded: MutableState<Boolean?>,
    importResultMsg: MutableState<String>,
    tas: MutableState<List<TA>>
) {
    // Holds importTA's return value as the error text, or a localized read-failure message when
    // anything throws; null counts as success.
    val error = withContext(Dispatchers.IO) {
        try {
            val file = File(context.cacheDir, "ta_import_cache.zip")
            // An unreadable uri fails here, instead of importing the previous cache copy.
            (context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())).use { input ->
                FileOutputStream(file).use { output -> input.copyTo(output) }
            }
            TAMigrationManager.importTA(context, file) { importProgress.value = it }
        } catch (e: Exception) {
            context.getString(R.string.settings_ta_read_failed, e.message)
        }
    }
    importing.value = false
    importSucceeded.value = error == null
    importResultMsg.value = error ?: context.getString(R.string.settings_ta_import_success_msg)
    tas.value = DataStore.getAllTAs(context)
}
