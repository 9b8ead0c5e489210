/*
 * Renders the diary group at a lazy-list index as a DiaryDateCard whose lock state comes from
 * grantedMap and hasValidAccess and whose countdown comes from the shared expireRemainSec.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class GroupItemsContent(
    private val items: List<DiaryGroup>,
    private val grantedMap: Map<String, Boolean>,
    private val hasValidAccess: Boolean,
    private val expireRemainSec: MutableLongState,
    private val selectedDateKey: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val group = items[i]
        // A date key absent from grantedMap yields null, so that date stays locked; the click
        // handler is remembered per group.
        DiaryDateCard(
            group = group,
            // A date stays locked unless it was granted and access is still valid.
            locked = grantedMap[group.dateKey] != true || !hasValidAccess,
            remainSec = expireRemainSec.longValue,
            onClick = remember(group) { SelectDiaryDate(group, selectedDateKey) },
        )
    }
}
