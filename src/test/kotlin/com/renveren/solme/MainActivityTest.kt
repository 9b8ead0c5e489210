package com.renveren.solme

import android.os.Environment
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.renveren.solme.ui.components.BottomNavItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun waitForTabs() {
        rule.waitUntil(5_000) { rule.activity.navController?.currentDestination != null }
    }

    @Test
    fun splashGivesWayToTheFirstTab() {
        waitForTabs()
        assertEquals(BottomNavItem.Messages.route, rule.activity.navController!!.currentDestination!!.route)
        rule.onNodeWithText(BottomNavItem.Messages.label).assertIsDisplayed()
    }
}
