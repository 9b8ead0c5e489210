/*
 * Checks that the refresh-rate settings offer only rates the display supports, and that picking
 * one is applied to the activity window. The display's modes are set through ShadowDisplayManager
 * inside the test, after MainActivity has launched, and FrameRateManager reads them when asked.
 */
package com.renveren.solme.ui.settings

import android.view.Display
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renveren.solme.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class FrameRateSettingsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun onlySupportedRatesAreOfferedAndTheChoiceIsAppliedToTheWindow() {
        // A display that runs at 60 or 90 Hz.
        val mode90 = Display.Mode(2, 1080, 2400, 90f)
        // The two modes share a resolution and differ only in rate, so choosing 90 Hz must select
        // mode id 2 through preferredDisplayModeId.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, Display.Mode(1, 1080, 2400, 60f), mode90)
        assertEquals(listOf(60, 90), FrameRateManager.getSupportedRefreshRates(rule.activity))

        rule.openSettingsItem("屏幕刷新率")
        rule.onNodeWithText("自动").assertExists()
        rule.onNodeWithText("60 Hz").assertExists()
        // No mode runs at 120, so no 120 Hz entry may appear.
        assertTrue(rule.onAllNodes(hasText("120 Hz")).fetchSemanticsNodes().isEmpty())

        rule.onNodeWithText("90 Hz").performClick()
        assertEquals(90, FrameRateManager.getTargetFps(rule.activity))
        assertEquals(mode90.modeId, rule.activity.window.attributes.preferredDisplayModeId)
    }
}
