/*
 * Draws one moment in the circle feed and wires its card actions to shared screen state.
 * MomentItemContent puts a divider block above every moment except the first, then builds a
 * MomentCard. The card's like, comment and click handlers call CircleLikeAction,
 * CircleOpenCommentAction and CircleDetailNavAction. Its long press stages the moment for the
 * action sheet through the MutableState holders passed in.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment

import kotlinx.coroutines.CoroutineScope

@Composable
fun MomentItemContent(
    index: Int,
    moment: Moment,
    avatarPath: String,
    displayName: String,
    liked: Boolean,
    liveTaName: String,
    bracketEffects: Int,
    bracketPairs: String,
    scope: CoroutineScope,
    context: Context,
    onNavigateToDetail: (String) -> Unit,
    taNames: MutableState<Set<String>>,
    userNick: MutableState<String>,
    moments: MutableState<List<Moment>>,
    commentMoment: MutableState<Moment?>,
    pendingDeleteId: MutableState<String?>,
    pendingDeleteMomentAuthor: MutableState<AuthorType?>,
    showMomentActionSheet: MutableState<Boolean>
) {
    Column {
        // Separator between consecutive moments
        if (index > 0) {
            Spacer(Modifier.height(20.dp))
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.35f),
                thickness = 0.5.dp
            )
            Spacer(Modifier.height(20.dp))
        }
        // The live TA name is passed only for TA-authored moments; user moments get an empty
        // string.
        val effectiveLiveTaName = if (moment.authorType == AuthorType.TA) liveTaName else ""
        MomentCard(
            moment = moment,
            avatarPath = avatarPath,
            displayName = displayName,
            liked = liked,
            liveTaName = effectiveLiveTaName,
            taNamesInContent = taNames.value,
            bracketEffects = bracketEffects,
            bracketPairs = bracketPairs,
            onLike = {
                CircleLikeAction(moment, scope, context, userNick, moments, commentMoment)()
            },
            onComment = {
                CircleOpenCommentAction(moment, commentMoment)()
            },
            onMomentClick = {
                CircleDetailNavAction(onNavigateToDetail, moment)()
            },
            onLongClick = {
                pendingDeleteId.value = moment.id
                pendingDeleteMomentAuthor.value = moment.authorType
                showMomentActionSheet.value = true
            }
        )
    }
}
