/*
 * Broadcast receiver that reloads a moment's detail when a broadcast arrives. It runs loadDetail
 * in the given coroutine scope with the same states the first load used, and ReceiverDisposable
 * unregisters it.
 */
package com.renveren.solme.ui.circle

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

import com.renveren.solme.data.model.Moment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MomentDetailReceiver(
    private val context: Context,
    private val scope: CoroutineScope,
    private val momentId: String,
    private val moment: MutableState<Moment?>,
    private val taNames: MutableState<Set<String>>,
    private val atCandidates: MutableState<List<AtCandidate>>,
    private val loaded: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // onReceive runs on the main thread and must return quickly, so the load is launched
        // rather than run inline. Every delivered broadcast triggers the same reload, whatever the
        // intent holds.
        scope.launch {
            loadDetail(context, momentId, moment, taNames, atCandidates, loaded)
        }
    }
}
