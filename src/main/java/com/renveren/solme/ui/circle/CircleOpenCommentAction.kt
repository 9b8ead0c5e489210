/*
 * Callback that sets the shared commentMoment state to its moment, making it the comment target.
 */
package com.renveren.solme.ui.circle

import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.Moment

internal class CircleOpenCommentAction(private val moment: Moment, private val commentMoment: MutableState<Moment?>) : () -> Unit {
    override fun invoke() {
        commentMoment.value = moment
    }
}
