/*
 * Binds one moment to the coroutine scope and the shared nick, feed and comment-target states;
 * each call passes them unchanged to toggleLike.
 */
package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.Moment
import kotlinx.coroutines.CoroutineScope

internal class CircleLikeAction(
    private val moment: Moment,
    private val scope: CoroutineScope,
    private val context: Context,
    private val userNick: MutableState<String>,
    private val moments: MutableState<List<Moment>>,
    private val commentMoment: MutableState<Moment?>,
) : () -> Unit {
    override fun invoke() {
        toggleLike(scope, context, userNick, moments, commentMoment, moment)
    }
}
