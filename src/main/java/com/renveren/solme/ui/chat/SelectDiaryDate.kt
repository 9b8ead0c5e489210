/*
 * Click handler that stores its group's date key into the shared selected-date state when invoked.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState

internal class SelectDiaryDate(
    private val group: DiaryGroup,
    private val selectedDateKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedDateKey.value = group.dateKey
    }
}
