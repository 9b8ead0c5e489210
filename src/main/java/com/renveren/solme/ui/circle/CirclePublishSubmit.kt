package com.renveren.solme.ui.circle

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.CircleStore
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.Moment
import kotlin.jvm.internal.Ref

/**
 * Saves a user post. On a conversation feed it takes that conversation's TA. On the global feed it
 * may take a TA through an @-mention.
 */
private fun CirclePublishSubmit(
    conversationId: String,
    context: Context,
    content: String,
    matchedConvId: Ref.ObjectRef<String>,
    atCandidates: MutableState<List<AtCandidate>>,
    userNick: MutableState<String>,
    userAvatar: MutableState<String>,
) {
    val conv = if (conversationId.isNotEmpty()) DataStore.getConversationById(context, conversationId) else null
    val taId = conv?.taId ?: ""

    // On the global feed, link the post to the conversation of the first @-mentioned TA
    if (conversationId.isEmpty() && content.contains("@")) {
        // Candidate list order decides the match, not where the mention sits in the text.
        val matchedCandidate = atCandidates.value.find { content.contains("@${it.displayName}") }
        if (matchedCandidate != null) {
            val ta = DataStore.getAllTAs(context).find { it.name == matchedCandidate.displayName }
            if (ta != null) {
                val taConv = DataStore.getAllConversations(context).find { it.taId == ta.id }
                // If no TA or conversation matches, matchedConvId keeps its existing value.
                if (taConv != null) matchedConvId.element = taConv.id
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
        conversationId = matchedConvId.element,
        taId = if (conversationId.isNotEmpty()) taId else if (matchedConvId.element.isNotEmpty()) DataStore.getConversationById(context, matchedConvId.element)?.taId ?: "" else ""
    )
    CircleStore.saveMoment(context, moment)
}
