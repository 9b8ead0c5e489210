/*
 * Renders one moment from the list as a full-width rounded card inside a lazy list. A plain tap
 * does nothing. A long press runs the action built by MomentLongClickAction, which is handed the
 * moment along with the screen's shared state holders: hidden moments, moments, the avatar and
 * name maps, the name set, the @-candidates and the loaded flag. The card's body comes from
 * CircleScreenMomentContent.
 */
package com.renveren.solme.ui.circle

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renveren.solme.data.model.Moment

@Composable
fun CircleMomentItem(
    items: List<Moment>,
    index: Int,
    itemScope: LazyItemScope,
    context: android.content.Context,
    isReadOnly: Boolean,
    conversationId: String,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    showOnlyMine: androidx.compose.runtime.MutableState<Boolean>,
    listState: LazyListState,
    hiddenMoments: androidx.compose.runtime.MutableState<List<Moment>>,
    moments: androidx.compose.runtime.MutableState<List<Moment>>,
    taAvatarMap: androidx.compose.runtime.MutableState<Map<String, String>>,
    taNameMap: androidx.compose.runtime.MutableState<Map<String, String>>,
    taNames: androidx.compose.runtime.MutableState<Set<String>>,
    atCandidates: androidx.compose.runtime.MutableState<List<AtCandidate>>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val moment = items[index]
    val shape = RoundedCornerShape(12.dp)
    val containerColor = MaterialTheme.colorScheme.surface
    val tonalElevation = 1.dp
    val shadowElevation = 0.dp

    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 6.dp)

    // The action is rebuilt only when one of these keys changes. hiddenMoments, moments and the
    // other state holders are not keys, so the instances captured at the last rebuild stay in use
    // until a keyed value changes.
    val onLongClickAction = remember(context, moment, isReadOnly, conversationId, coroutineScope, showOnlyMine, listState) {
        MomentLongClickAction(
            context, moment, isReadOnly, conversationId, coroutineScope,
            hiddenMoments, listState, showOnlyMine, moments, taAvatarMap, taNameMap, taNames,
            atCandidates, loaded,
        )
    }
    // A plain tap does nothing; only the long press acts on the moment
    val onClickNoop = remember<() -> Unit> { {} }

    Surface(
        modifier = modifier
            .combinedClickable(
                onClick = onClickNoop,
                onLongClick = onLongClickAction,
            ),
        shape = shape,
        color = containerColor,
        tonalElevation = tonalElevation,
        shadowElevation = shadowElevation,
        border = null,
    ) {
        // CircleScreenMomentContent(moment) returns a composable lambda, and the trailing ()
        // invokes it inside the Surface's content scope.
        CircleScreenMomentContent(moment)()
    }
}
