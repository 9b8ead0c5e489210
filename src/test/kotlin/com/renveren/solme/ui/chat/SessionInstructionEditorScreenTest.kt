/*
 * Opens the session-instruction editor for conversation "c1" by route, replaces the field's text,
 * confirms, and reads the value back through SessionInstructionStore, so the screen and the store
 * must agree on key and storage.
 */
package com.renveren.solme.ui.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.renveren.solme.MainActivity
import com.renveren.solme.data.local.SessionInstructionStore
import com.renveren.solme.ui.settings.openRoute
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionInstructionEditorScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun aSavedInstructionIsReadBackByTheStore() {
        rule.openRoute("chat_session_instruction/c1")
        // performTextReplacement clears any existing text first, so an instruction stored earlier
        // cannot mix into the value checked below.
        rule.onNode(hasSetTextAction()).performTextReplacement("只用中文回答")
        rule.onNodeWithText("确定").performClick()
        // Lets the click's save complete before the store is read.
        rule.waitForIdle()
        assertEquals("只用中文回答", SessionInstructionStore.getInstruction(rule.activity, "c1"))
    }
}
