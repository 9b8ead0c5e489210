/*
 * Reloads the stored interaction history into a Compose state whenever the collected flow emits;
 * the Unit value carries no data and only triggers the reload.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.model.CircleInteraction

import kotlinx.coroutines.flow.FlowCollector

internal class HistoryInteractionCollector(
    private val context: Context,
    private val interactions: MutableState<List<CircleInteraction>>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The assignment replaces the whole list, so readers of the state see the new result and
        // no merged data.
        interactions.value = CircleStore.getInteractions(context)
    }
}
