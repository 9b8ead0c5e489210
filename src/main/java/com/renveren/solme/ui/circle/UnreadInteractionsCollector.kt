package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.model.CircleInteraction

import kotlinx.coroutines.flow.FlowCollector

internal class UnreadInteractionsCollector(
    private val context: Context,
    private val interactions: MutableState<List<CircleInteraction>>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // An empty result clears the list too, so items marked read no longer show as unread.
        interactions.value = CircleStore.getUnreadInteractions(context)
    }
}
