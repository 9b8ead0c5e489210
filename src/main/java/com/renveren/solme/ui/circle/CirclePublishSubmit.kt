package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment

/**
 * Saves a user post. On a conversation feed it takes that conversation's TA. On the global feed it
 * may take a TA through an @-mention. Returns the conversation the post is linked to: [matchedConvId],
 * or that of the first @-mentioned TA.
 */
internal fun CirclePublishSubmit(
    conversationId: String,
    context: Context,
    content: String,
    matchedConvId: String,
    atCandidates: MutableState<List<AtCandidate>>,
    userNick: MutableState<String>,
    userAvatar: MutableState<String>,
): String {
    var matchedConvId = matchedConvId
    val conv = if (conversationId.isNotEmpty()) DataStore.getConversationById(context, conversationId) else null
    val taId = conv?.taId ?: ""

    // On the global feed, link the post to the conversation of the first @-mentioned TA
    if (conversationId.isEmpty() && content.contains("@")) {
        // Candidate list order decides the match, not where the mention sits in the text.
        val matchedCandidate = atCandidates.value.find { content.contains("@${it.displayName}") }
        if (matchedCandidate != null) {
            val ta = DataStore.getAllTAs(context).find { it.name == matchedCandidate.name }
            if (ta != null) {
                val taConv = DataStore.getAllConversations(context).find { it.taId == ta.id }
                // If no TA or conversation matches, matchedConvId keeps its existing value.
                if (taConv != null) matchedConvId = taConv.id
            }
        }
    }

    val moment = Moment(
        id = CircleStore.generateId(),
        authorId = "user",
        authorType = AuthorType.USER,
        authorName = userNick.value,
        authorAvatar = userAvatar.value,
        content = content,
        conversationId = matchedConvId,
        taId = if (conversationId.isNotEmpty()) taId else if (matchedConvId.isNotEmpty()) DataStore.getConversationById(context, matchedConvId)?.taId ?: "" else ""
    )
    CircleStore.saveMoment(context, moment)
    return matchedConvId
}
