/*
 * Prepares the publish form by writing a header title and the TAs offered for @-mentions into the
 * given states, where an empty conversation id means the global feed. The title falls back from
 * the conversation title to its TA's name, then to the global label. Candidates come first from
 * the conversation's own TA, then from TA authors of the moments in scope, skipping names already
 * listed.
 */
package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.R
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.workspace.WorkspaceManager

internal fun CirclePublishInit(context: Context, conversationId: String, title: MutableState<String>, atCandidates: MutableState<List<AtCandidate>>) {
    val globalLabel = context.getString(R.string.circle_global)
    title.value = if (conversationId.isNotEmpty()) {
        val conv = DataStore.getConversationById(context, conversationId)
        conv?.title?.takeIf { it.isNotEmpty() }
            ?: conv?.taId?.let { DataStore.getTAById(context, it)?.name }
            ?: globalLabel
    } else globalLabel

    // Collect the TAs that can be @-mentioned, keyed by name with the persona name for display
    val candidates = mutableListOf<AtCandidate>()
    if (conversationId.isNotEmpty()) {
        val conv = DataStore.getConversationById(context, conversationId)
        val taId = conv?.taId ?: ""
        if (taId.isNotEmpty()) {
            val ta = DataStore.getTAById(context, taId)
            // Without a TA record, the conversation title serves as both folder and name; if both
            // are missing, the name is empty and no candidate is added.
            val folder = ta?.workspaceFolder ?: conv?.title ?: ""
            val nickname = WorkspaceManager.readPersonaName(context, folder)
            val name = ta?.name ?: conv?.title ?: ""
            val display = nickname?.takeIf { it.isNotBlank() } ?: name
            if (name.isNotEmpty()) candidates.add(AtCandidate(name, display))
        }
    }
    val moments = if (conversationId.isNotEmpty()) CircleStore.getMomentsByConversation(context, conversationId) else CircleStore.getAllMomentsSorted(context)
    for (m in moments) {
        if (m.authorType != AuthorType.TA || m.authorName.isEmpty()) continue
        if (candidates.any { it.name == m.authorName }) continue
        val taId = m.taId
        if (taId.isNotEmpty()) {
            val ta = DataStore.getTAById(context, taId)
            val folder = ta?.workspaceFolder ?: ""
            // Shows the persona name from the TA's workspace folder when it is present and
            // non-blank, else the moment's author name.
            val nick = if (folder.isNotEmpty()) WorkspaceManager.readPersonaName(context, folder)?.takeIf { it.isNotBlank() } ?: m.authorName else m.authorName
            candidates.add(AtCandidate(m.authorName, nick))
        } else {
            candidates.add(AtCandidate(m.authorName, m.authorName))
        }
    }
    atCandidates.value = candidates
}
