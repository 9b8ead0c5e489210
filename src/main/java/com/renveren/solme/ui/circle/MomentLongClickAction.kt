/*
 * As a () -> Unit, an instance can be passed straight to MomentCard's onLongClick. invoke marks
 * the moment hidden and shows a toast. It then refreshes the hidden list on the calling thread and
 * reloads the visible list in a coroutine on scope.
 */
package com.renveren.solme.ui.circle

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.model.Moment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 长按动态的回调：隐藏这条动态，刷新隐藏列表并重新加载动态（CircleScreenUnhideMomentAction 的反向操作）。
 */
internal class MomentLongClickAction(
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
    override fun invoke() {
        CircleStore.setMomentHidden(context, moment.id, true)
        Toast.makeText(context, "已隐藏", Toast.LENGTH_SHORT).show()
        // The conversation id is passed only in read-only view, and an empty id otherwise;
        // loadMoments uses the same read-only split for its list.
        hiddenMoments.value = CircleStore.getHiddenMoments(context, if (isReadOnly) conversationId else "")
        // The reload is launched after the hidden flag is written, so readMoments drops this
        // moment from the list.
        scope.launch {
            loadMoments(
                context, conversationId, listState, isReadOnly, showOnlyMine, moments,
                taAvatarMap, taNameMap, taNames, atCandidates, loaded
            )
        }
    }
}
