/*
 * A broadcast receiver that reloads the circle feed whenever it is notified. Each broadcast
 * launches loadMoments in the screen's coroutine scope, so onReceive returns without waiting for
 * the load. The load writes into the shared moments, TA maps, candidate and loaded states. It uses
 * the host context captured at construction, not the one passed to onReceive.
 */
package com.renveren.solme.ui.circle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.Moment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CircleScreenReceiver(
    private val scope: CoroutineScope,
    private val hostContext: Context,
    private val conversationId: String,
    private val listState: LazyListState,
    private val isReadOnly: Boolean,
    private val showOnlyMine: MutableState<Boolean>,
    private val moments: MutableState<List<Moment>>,
    private val taAvatarMap: MutableState<Map<String, String>>,
    private val taNameMap: MutableState<Map<String, String>>,
    private val taNames: MutableState<Set<String>>,
    private val atCandidates: MutableState<List<AtCandidate>>,
    private val loaded: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        scope.launch {
            loadMoments(hostContext, conversationId, listState, isReadOnly, showOnlyMine, moments, taAvatarMap, taNameMap, taNames, atCandidates, loaded)
        }
    }
}
