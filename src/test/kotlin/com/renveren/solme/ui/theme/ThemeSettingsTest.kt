/*
 * Robolectric tests that pick a theme mode on the settings page reached through openSettingsItem.
 * They then read the colours actually applied to the window background and navigation bar, besides
 * the mode ThemeManager reports. createAndroidComposeRule launches MainActivity before each test.
 */
package com.renveren.solme.ui.theme

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renveren.solme.MainActivity
import com.renveren.solme.ui.settings.openSettingsItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ThemeSettingsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Throws ClassCastException if the decor view background is not a ColorDrawable.
     */
    private fun windowColor() = (rule.activity.window.decorView.background as ColorDrawable).color

    @Test
    fun switchingToDarkChangesTheColoursDrawn() {
        rule.openSettingsItem("主题")
        // The expected light colours before any mode is picked.
        assertEquals(android.graphics.Color.rgb(255, 251, 254), windowColor())
        assertEquals(android.graphics.Color.rgb(247, 247, 247), rule.activity.window.navigationBarColor)

        rule.onNodeWithText("深色").performClick()
        rule.waitForIdle()

        assertEquals(ThemeMode.DARK, ThemeManager.getMode(rule.activity))
        assertEquals(solmeColorsDark.windowBg.toArgb(), windowColor())
        assertEquals(solmeColorsDark.navBarBg.toArgb(), rule.activity.window.navigationBarColor)
    }

    @Test
    fun followSystemRendersDarkWhenTheSystemIsDark() {
        rule.openSettingsItem("主题")
        rule.onNodeWithText("跟随系统").performClick()
        rule.waitForIdle()
        assertEquals(android.graphics.Color.rgb(255, 251, 254), windowColor())

        // Adds night to the current configuration. The activity only picks it up after recreate,
        // and the wait covers the asynchronous recreation.
        RuntimeEnvironment.setQualifiers("+night")
        rule.activityRule.scenario.recreate()
        rule.waitUntil(30_000) { windowColor() == solmeColorsDark.windowBg.toArgb() }
        assertEquals(ThemeMode.SYSTEM, ThemeManager.getMode(rule.activity))
    }
}
