/*
 * Reads one moment and the TA list on the IO dispatcher, then writes them into the caller's state
 * holders. It sets loaded last, so a screen can tell "not read yet" apart from "read and missing".
 */
package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Moment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 读取一条动态（连同评论和点赞）以及 TA 名字和可 @ 的 TA。动态不存在时 moment 为 null。
 */
suspend fun loadDetail(
    context: Context,
    momentId: String,
    moment: MutableState<Moment?>,
    taNames: MutableState<Set<String>>,
    atCandidates: MutableState<List<AtCandidate>>,
    loaded: MutableState<Boolean>,
) {
    val m = withContext(Dispatchers.IO) { CircleStore.getMomentById(context, momentId) }
    // Each TA is paired with its display name once, so both the name set and the @ candidates
    // below reuse a single persona read per TA.
    val tas = withContext(Dispatchers.IO) { DataStore.getAllTAs(context).map { it to taDisplayName(context, it) } }
    moment.value = m
    // Stored names and display names both go into the set, and empty strings are dropped.
    taNames.value = tas.flatMap { (ta, display) -> listOf(ta.name, display) }.filter { it.isNotEmpty() }.toSet()
    atCandidates.value = tas.filter { (ta, _) -> !ta.disabled && ta.name.isNotEmpty() }.map { (ta, display) -> AtCandidate(ta.name, display) }
    loaded.value = true
}
