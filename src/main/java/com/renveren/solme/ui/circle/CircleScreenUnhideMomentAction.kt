/*
 * Handles the unhide tap on a hidden moment. It clears the hidden flag in CircleStore, shows a
 * short toast and re-reads the hidden list at once. It then launches loadMoments in the given
 * scope to rebuild the feed. Every MutableState holder is passed through unchanged, so the reload
 * writes into the same state the screen observes.
 */
package com.renveren.solme.ui.circle

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renveren.solme.R
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.model.Moment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 隐藏动态的“取消隐藏”回调：取消隐藏后刷新隐藏列表并重新加载动态。
 */
internal class CircleScreenUnhideMomentAction(
    private val context: Context,
    private val moment: Moment,
    private val isReadOnly: Boolean,
    private val conversationId: String,
    private val scope: CoroutineScope,
    private val hiddenMoments: MutableState<List<Moment>>,
    private val listState: LazyListState,
    private val showOnlyMine: MutableState<Boolean>,
    private val moments: MutableState<List<Moment>>,
    private val taAvatarMap: MutableState<Map<String, String>>,
    private val taNameMap: MutableState<Map<String, String>>,
    private val taNames: MutableState<Set<String>>,
    private val atCandidates: MutableState<List<AtCandidate>>,
    private val loaded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = unhideMoment()

    private fun unhideMoment() {
        // The flag is cleared first so that both the hidden-list read and the reload below see
        // this moment as no longer hidden.
        CircleStore.setMomentHidden(context, moment.id, false)
        Toast.makeText(context, context.getString(R.string.circle_unhidden_done), Toast.LENGTH_SHORT).show()
        // The hidden list is read on the calling thread before the reload starts, so it updates
        // right away; only read-only mode filters the query by conversationId.
        hiddenMoments.value = CircleStore.getHiddenMoments(context, if (isReadOnly) conversationId else "")
        // The reload is asynchronous, so invoke returns before the feed state changes.
        scope.launch {
            loadMoments(
                context,
                conversationId,
                listState,
                isReadOnly,
                showOnlyMine,
                moments,
                taAvatarMap,
                taNameMap,
                taNames,
                atCandidates,
                loaded
            )
        }
    }
}
