/*
 * Renders StickerSettingsSheet for "conv_st", flips the first toggleable node, and checks that
 * ToolRegistry now reports the send_sticker tool for that conversation as the opposite of what it
 * reported before, so the test holds whichever state is the default.
 */
package com.renveren.solme.ui.chat

import android.app.Application
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.agent.ToolRegistry
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StickerSettingsSheetTest {

    @get:Rule
    val rule = createComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun theSendStickerSwitchIsStoredForTheConversation() {
        // Read before the sheet is shown, so it is the state the click must invert.
        val before = ToolRegistry.isToolEnabled(app, "conv_st", "send_sticker")
        var changed = 0
        rule.setContent { StickerSettingsSheet(conversationId = "conv_st", onDismiss = {}, onSendStickerChanged = { changed++ }) }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("允许发送表情包").fetchSemanticsNodes().isNotEmpty() }

        // Takes the first toggleable node as the send-sticker switch, which depends on the sheet's
        // layout order.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitForIdle()
        assertEquals(!before, ToolRegistry.isToolEnabled(app, "conv_st", "send_sticker"))
    }
}
