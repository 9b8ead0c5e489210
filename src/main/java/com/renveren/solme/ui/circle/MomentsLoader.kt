/*
 * Packages a call to loadMoments as a suspend (CoroutineScope) -> Unit, so the screen can pass it
 * to code that expects a suspending block taking a scope. The constructor captures the screen's
 * state holders once. The scope argument is ignored, and loading runs in whichever coroutine
 * invokes the block.
 */
package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.Moment
import kotlinx.coroutines.CoroutineScope

/**
 * CircleScreen 中启动的加载动态协程 lambda。
 */
internal class MomentsLoader(
    private val context: Context,
    private val conversationId: String,
    private val listState: LazyListState,
    private val isReadOnly: Boolean,
    private val showOnlyMine: MutableState<Boolean>,
    private val moments: MutableState<List<Moment>>,
    private val taAvatarMap: MutableState<Map<String, String>>,
    private val taNameMap: MutableState<Map<String, String>>,
    private val taNames: MutableState<Set<String>>,
    private val atCandidates: MutableState<List<AtCandidate>>,
    private val loaded: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Named arguments keep the several same-typed MutableState maps, such as taAvatarMap and
        // taNameMap, from being swapped.
        loadMoments(
            context = context,
            conversationId = conversationId,
            listState = listState,
            isReadOnly = isReadOnly,
            showOnlyMine = showOnlyMine,
            moments = moments,
            taAvatarMap = taAvatarMap,
            taNameMap = taNameMap,
            taNames = taNames,
            atCandidates = atCandidates,
            loaded = loaded
        )
    }
}
