package com.renveren.solme.ui.circle

import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentLike

/** 切换当前用户对该帖子的点赞，并返回重新读取的帖子 */
suspend fun updatedMoment(
    context: android.content.Context,
    moment: Moment,
    userNick: androidx.compose.runtime.MutableState<String>,
): Moment? {
    // This is a toggle, so two calls leave the like as it was.
    CircleStore.toggleLike(
        context,
        moment.id,
        MomentLike("user", AuthorType.USER, userNick.value),
    )
    // Re-read after the toggle; null when no moment has this id.
    return CircleStore.getMomentById(context, moment.id)
}
