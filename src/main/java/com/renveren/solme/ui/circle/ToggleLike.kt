/*
 * Flips the user's like on a moment on the IO dispatcher, then writes the reloaded copy back into
 * the list and the open comment target on the scope's own dispatcher.
 */
package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.model.Moment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 切换用户对 [moment] 的点赞，再把重新读出的动态换进列表（以及正在评论的那条）。
 */
fun toggleLike(
    scope: CoroutineScope,
    ctx: Context,
    userNick: MutableState<String>,
    moments: MutableState<List<Moment>>,
    commentMoment: MutableState<Moment?>,
    moment: Moment,
) {
    scope.launch {
        // A null result from toggleLikeUpdated ends the coroutine here, so no state is changed.
        val updated = withContext(Dispatchers.IO) { toggleLikeUpdated(ctx, moment, userNick) } ?: return@launch
        // Matches by id and assigns a new list, so the MutableState gets a new value.
        moments.value = moments.value.map { if (it.id == updated.id) updated else it }
        if (commentMoment.value?.id == updated.id) commentMoment.value = updated
    }
}
