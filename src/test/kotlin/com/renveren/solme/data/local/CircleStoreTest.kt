/*
 * Tests CircleStore on a fresh CircleDb in each test. It covers a moment saved with a like and a
 * comment, like toggling, how a conversation's feed takes in the user's moments, and hiding and
 * unhiding. A TA's like and comment on the user's moment are recorded as interactions that stay
 * unread until marked read. After each test, the database singleton is closed and cleared by
 * reflection.
 */
package com.renveren.solme.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.data.local.circle.CircleDb
import com.renveren.solme.data.model.AuthorType
import com.renveren.solme.data.model.CircleInteractionType
import com.renveren.solme.data.model.Moment
import com.renveren.solme.data.model.MomentComment
import com.renveren.solme.data.model.MomentLike
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CircleStoreTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** CircleDb is a process-wide singleton; each test starts from a fresh file. */
    @After
    fun resetCircleDb() {
        // Reflection reaches the private static "instance" field. Closing the open database and
        // setting the field to null makes the next CircleStore call open it anew.
        val field = CircleDb::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as CircleDb?)?.close()
        field.set(null, null)
    }

    /**
     * A moment written by the user. conversationId keeps its default unless a test needs the
     * moment in a given conversation.
     */
    private fun userMoment(id: String, conversationId: String = "") = Moment(
        id = id, authorId = "user", authorType = AuthorType.USER, authorName = "我",
        content = "今天去看海了", conversationId = conversationId
    )

    @Test
    fun momentSavedLikedAndCommented() {
        CircleStore.saveMoment(context, userMoment("m1"))
        // ta1 has not liked m1 yet, so this toggle adds the like.
        CircleStore.toggleLike(context, "m1", MomentLike("ta1", AuthorType.TA, "林"))
        // generateId gives the comment an id of its own.
        CircleStore.addComment(context, "m1", MomentComment(
            id = CircleStore.generateId(), authorId = "ta1", authorType = AuthorType.TA,
            authorName = "林", content = "好羡慕"
        ))

        val moment = CircleStore.getMomentById(context, "m1")!!
        assertEquals("今天去看海了", moment.content)
        assertEquals(listOf("林"), moment.likes.map { it.authorName })
        assertEquals(listOf("好羡慕"), moment.comments.map { it.content })
        // The TA's like and comment on the user's moment become unread notices.
        assertEquals(
            setOf(CircleInteractionType.LIKE, CircleInteractionType.COMMENT),
            CircleStore.getUnreadInteractions(context).map { it.type }.toSet()
        )
        // Marking everything read empties the unread list but keeps both interactions, as the next
        // two checks show.
        CircleStore.markAllInteractionsRead(context)
        assertTrue(CircleStore.getUnreadInteractions(context).isEmpty())
        assertEquals(2, CircleStore.getInteractions(context).size)
    }

    @Test
    fun secondLikeBySameAuthorRemovesIt() {
        CircleStore.saveMoment(context, userMoment("m1"))
        val like = MomentLike("user", AuthorType.USER, "我")
        CircleStore.toggleLike(context, "m1", like)
        // The second toggle by the same author id removes the like, so m1 ends with no likes.
        CircleStore.toggleLike(context, "m1", like)
        assertTrue(CircleStore.getMomentById(context, "m1")!!.likes.isEmpty())
    }

    @Test
    fun conversationFeedIncludesUserMomentsOfTheGlobalFeed() {
        // CircleWorker looks for the user's moments through a TA's conversation feed.
        CircleStore.saveMoment(context, userMoment("global"))
        // A TA moment in conversation c2, which must stay out of c1's feed.
        CircleStore.saveMoment(context, Moment(
            id = "other", authorId = "ta2", authorType = AuthorType.TA, authorName = "乔",
            content = "别的会话", conversationId = "c2", taId = "ta2"
        ))
        // c1's feed holds the user's moment saved without a conversation, and nothing from c2.
        assertEquals(listOf("global"), CircleStore.getMomentsByConversation(context, "c1").map { it.id })
    }

    @Test
    fun hiddenMomentsAreListedUntilUnhidden() {
        CircleStore.saveMoment(context, userMoment("m1", conversationId = "c1"))
        CircleStore.setMomentHidden(context, "m1", true)
        // The hidden list queried with an empty conversation id includes m1, although m1 belongs
        // to c1. After unhiding, c1's own hidden list is empty.
        assertEquals(listOf("m1"), CircleStore.getHiddenMoments(context, "").map { it.id })
        CircleStore.setMomentHidden(context, "m1", false)
        assertTrue(CircleStore.getHiddenMoments(context, "c1").isEmpty())
    }
}
