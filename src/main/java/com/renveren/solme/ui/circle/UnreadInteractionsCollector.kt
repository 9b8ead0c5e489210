package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.model.CircleInteraction

import kotlinx.coroutines.flow.FlowCollector

private class UnreadInteractionsCollector(
    private val context: Context,
    private val interactions: MutableState<List<CircleInteraction>>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val unread = CircleStore.getUnreadInteractions(context)
        // An empty result keeps the previous list, so earlier unread items stay shown when a
        // reload finds none.
        if (unread.isNotEmpty()) {
            interactions.value = unread
        }
    }
}
