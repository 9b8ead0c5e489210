/*
 * Fills the current user's nickname and avatar states first. It then passes the remaining states
 * to loadDetail for the moment identified by momentId.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import androidx.compose.runtime.MutableState

import com.renveren.solme.R
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.user.UserProfileManager

internal suspend fun initMomentDetail(
    context: Context,
    momentId: String,
    moment: MutableState<Moment?>,
    taNames: MutableState<Set<String>>,
    atCandidates: MutableState<List<AtCandidate>>,
    userNick: MutableState<String>,
    userAvatar: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    // An empty stored nickname is replaced by the profile_me string resource.
    userNick.value = UserProfileManager.getNickname(context).ifEmpty { context.getString(R.string.profile_me) }
    userAvatar.value = UserProfileManager.getAvatarUri(context)
    loadDetail(context, momentId, moment, taNames, atCandidates, loaded)
}
