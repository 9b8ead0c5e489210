/*
 * readMoments does all store reads on the IO dispatcher and returns one MomentLoadResult.
 * loadMoments then copies that result into the caller's state holders on the calling coroutine.
 * taDisplayName is the shared rule for a TA's shown name, also used by loadDetail. showOnlyMine is
 * read once before the IO work, so a toggle made during a load takes effect only on the next call.
 */
package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.TA
import com.renveren.solme.data.workspace.WorkspaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取圈子动态并写入各个状态。conversationId 为空是全局圈子（全部动态）；否则是该会话的动态加上用户的动态，
 * 只读（TA 主页）时只留属于该会话的。隐藏的动态不在列表里；showOnlyMine 时只留用户自己发的。
 * 最新一条变了（例如刚发了一条）时滚回顶部。
 */
suspend fun loadMoments(
    context: Context,
    conversationId: String,
    listState: LazyListState,
    isReadOnly: Boolean,
    showOnlyMine: MutableState<Boolean>,
    moments: MutableState<List<Moment>>,
    taAvatarMap: MutableState<Map<String, String>>,
    taNameMap: MutableState<Map<String, String>>,
    taNames: MutableState<Set<String>>,
    atCandidates: MutableState<List<AtCandidate>>,
    loaded: MutableState<Boolean>,
) {
    val onlyMine = showOnlyMine.value
    val result = withContext(Dispatchers.IO) { readMoments(context, conversationId, isReadOnly, onlyMine) }
    // Taken before the moments state is overwritten; reading it afterwards would always equal
    // firstNow, and the list would never scroll.
    val firstBefore = moments.value.firstOrNull()?.id
    moments.value = result.moments
    taAvatarMap.value = result.taAvatarMap
    taNameMap.value = result.taNameMap
    taNames.value = result.taNames
    atCandidates.value = result.atCandidates
    loaded.value = true
    val firstNow = result.moments.firstOrNull()?.id
    // Example: the list was [B, A] and a new post C loads as [C, B, A]. C differs from B, so the
    // list jumps to item 0. An empty result gives a null firstNow and never scrolls. On the first
    // load firstBefore is null, so any non-empty result scrolls to the top.
    if (firstNow != null && firstNow != firstBefore) listState.scrollToItem(0)
}

private fun readMoments(context: Context, conversationId: String, isReadOnly: Boolean, onlyMine: Boolean): MomentLoadResult {
    val all = if (conversationId.isEmpty()) CircleStore.getAllMomentsSorted(context)
    else CircleStore.getMomentsByConversation(context, conversationId)
    val visible = all
        .filter { !it.hidden }
        .filter { !isReadOnly || conversationId.isEmpty() || it.conversationId == conversationId }
        .filter { !onlyMine || it.authorType == AuthorType.USER }

    val tas = DataStore.getAllTAs(context)
    val avatarMap = mutableMapOf<String, String>()
    val nameMap = mutableMapOf<String, String>()
    val names = mutableSetOf<String>()
    for (ta in tas) {
        val display = taDisplayName(context, ta)
        // Keyed by TA id. An empty avatarPath is stored as is, and CircleAvatar treats it as
        // having no image.
        avatarMap[ta.id] = ta.avatarPath
        // The TA's name now; a moment keeps the name it was posted under.
        nameMap[ta.id] = ta.name
        if (ta.name.isNotEmpty()) names += ta.name
        if (display.isNotEmpty()) names += display
    }

    // Read-only view offers no @ candidates. The global circle offers every enabled TA with a
    // name. A conversation offers only its own TA, found by taId. An unknown conversation yields
    // an empty taId that matches no TA, so the list is empty.
    val candidates = when {
        isReadOnly -> emptyList()
        conversationId.isEmpty() -> tas.filter { !it.disabled && it.name.isNotEmpty() }
            .map { AtCandidate(it.name, taDisplayName(context, it)) }
        else -> {
            val taId = DataStore.getConversationById(context, conversationId)?.taId.orEmpty()
            tas.filter { it.id == taId && it.name.isNotEmpty() }.map { AtCandidate(it.name, taDisplayName(context, it)) }
        }
    }
    return MomentLoadResult(visible, avatarMap, nameMap, names, candidates)
}

/** TA 的显示名：有工作区时取人设名（persona.md 首行标题），否则（或为空时）取 TA 的名字。 */
internal fun taDisplayName(context: Context, ta: TA): String =
    ta.workspaceFolder.takeIf { it.isNotEmpty() }
        ?.let { WorkspaceManager.readPersonaName(context, it) }
        ?.takeIf { it.isNotBlank() } ?: ta.name
