/*
 * Tests DataStore on the Robolectric application. It covers TAs saved and replaced in order, the
 * user name taken from the global user md, removal of a conversation's per-chat keys from the
 * "chat_backdrop" preferences, and concurrent saving of conversations and messages. The last test
 * runs one writer of 300 conversations, four readers of the conversation list and two writers of
 * 100 messages each, then expects every write to have been kept.
 */
package com.renveren.solme.data.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.data.model.Conversation
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.data.model.TA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataStoreTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun twoSavedTasAreBothReadBack() {
        DataStore.saveTA(context, TA(id = "ta1", name = "林", workspaceFolder = "林"))
        DataStore.saveTA(context, TA(id = "ta2", name = "乔", groupId = "friends"))

        // TAs come back in the order they were first saved.
        assertEquals(listOf("ta1", "ta2"), DataStore.getAllTAs(context).map { it.id })
        assertEquals("林", DataStore.getTAById(context, "ta1")!!.workspaceFolder)
        assertEquals("friends", DataStore.getTAById(context, "ta2")!!.groupId)

        // Saving an existing TA replaces it in place.
        DataStore.saveTA(context, DataStore.getTAById(context, "ta1")!!.copy(name = "小林"))
        // The replaced TA keeps its place, so "小林" is still first.
        assertEquals(listOf("小林", "乔"), DataStore.getAllTAs(context).map { it.name })
    }

    @Test
    fun userNameWrittenIntoUserMdIsReadBack() {
        // Untouched template: only placeholders, so the default name is used.
        DataStore.saveGlobalUserMd(context, context.getString(com.renveren.solme.R.string.user_md_default_template))
        // With the untouched template, the effective name falls back to the default_user_name
        // resource.
        assertEquals(context.getString(com.renveren.solme.R.string.default_user_name), DataStore.getEffectiveUserName(context))

        // The name is written into the global user md and read back from it.
        DataStore.updateUserNameInUserMd(context, "阿明")
        assertEquals("阿明", DataStore.getUserNameFromUserMd(context))
    }

    @Test
    fun deletingConversationDataRemovesItsTranslucencyKeys() {
        val backdrop = context.getSharedPreferences("chat_backdrop", Context.MODE_PRIVATE)
        // The keys are "os_" and "msg_" followed by the conversation id. c2's key must survive
        // deleting c1.
        backdrop.edit().putBoolean("os_c1", true).putBoolean("msg_c1", true).putBoolean("os_c2", true).commit()

        DataStore.deleteConversationData(context, "c1")
        assertFalse(backdrop.contains("os_c1"))
        assertFalse(backdrop.contains("msg_c1"))
        assertEquals(true, backdrop.getBoolean("os_c2", false))
    }

    @Test
    fun savingFromSeveralThreadsAtOnceLosesNoConversationAndNoMessage() {
        // Chats are added while two replies store messages and the chat list is read, as a reply
        // and the home list do.
        DataStore.invalidateConversationsCache()
        // Writes conversations c0 to c299. c0 is also the conversation the message writers use.
        val chats = Thread { repeat(300) { DataStore.saveConversation(context, Conversation("c$it", "会话$it")) } }
        // Each reader lists conversations for as long as the conversation writer runs. chats is
        // started before them in the list below, so they find it alive.
        val lists = (1..4).map { Thread { while (chats.isAlive) DataStore.getAllConversations(context) } }
        // Writer n stores 100 messages with ids "m<n>-0" to "m<n>-99" in c0, so the two writers
        // give 200 distinct ids.
        val replies = (1..2).map { n ->
            Thread { repeat(100) { DataStore.saveMessage(context, Message("m$n-$it", "c0", MessageRole.USER, "第${it}条")) } }
        }
        (replies + chats + lists).onEach { it.start() }.forEach { it.join() }

        // 300 conversations saved under 300 distinct ids. A save lost to a concurrent write would
        // lower this count.
        assertEquals(300, DataStore.getAllConversations(context).size)
        assertEquals(200, DataStore.getMessages(context, "c0").size)
    }
}
