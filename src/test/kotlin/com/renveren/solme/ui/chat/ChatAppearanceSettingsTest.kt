package com.renveren.solme.ui.chat

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renveren.solme.MainActivity
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.ui.settings.openRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatAppearanceSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun translucencyAndItalicBracketsTurnedOnAreStoredForTheConversation() {
        rule.openRoute("chat_backdrop/c1")

        rule.onAllNodesWithText("半透明效果").onLast().performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("消息气泡").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("消息气泡").onLast().performClick()
        assertTrue(ConversationBackdropStore.isTranslucent(rule.activity, "c1", ConversationBackdropStore.TranslucentType.MESSAGE))

        rule.runOnUiThread { rule.activity.navController!!.popBackStack() }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("括号文字样式").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("括号文字样式").onLast().performClick()
        rule.waitUntil(30_000) { rule.onAllNodesWithText("斜体").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("斜体").performClick()
        assertEquals(1, ChatSettingsManager.getBracketStyleMode(rule.activity, "c1"))

        // Back on the appearance page, the subtitle names the style that is on.
        rule.runOnUiThread { rule.activity.navController!!.popBackStack() }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("斜体").fetchSemanticsNodes().isNotEmpty() }
    }
}
