/*
 * Serves as the tap handler for one TA in a picker: it hides the picker, records that TA as
 * pending export and opens the export confirmation.
 */
package com.renveren.solme.ui.settings

import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.TA

internal class ExportTaAction(
    private val ta: TA,
    private val showTaPicker: MutableState<Boolean>,
    private val pendingExportTa: MutableState<TA?>,
    private val showExportConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showTaPicker.value = false
        pendingExportTa.value = ta
        showExportConfirm.value = true
    }
}
