/*
 * Raises showDialog when no TA is stored but the external Solme/workspaces folder still holds
 * subdirectories; skipped once the orphan_solme_checked preference is true.
 */
package com.renveren.solme

import android.content.Context
import android.os.Environment
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import java.io.File

fun checkOrphanDataOnStart(context: Context, showDialog: MutableState<Boolean>) {
    val prefs = context.getSharedPreferences("solme_data", Context.MODE_PRIVATE)
    if (prefs.getBoolean("orphan_solme_checked", false)) return
    // 没有 TA 但存在工作区目录，说明 Solme 数据孤立，需要提示用户
    val allTas = DataStore.getAllTAs(context)
    if (allTas.isEmpty()) {
        val solmeDir = File(Environment.getExternalStorageDirectory(), "Solme/workspaces")
        // A missing or unreadable folder gives null, which counts as no data.
        val hasData = solmeDir.listFiles()?.any { it.isDirectory } == true
        if (hasData) {
            showDialog.value = true
        }
    }
}
