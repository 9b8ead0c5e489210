package com.renveren.solme

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.renveren.solme.data.user.FirstRunFlag
import com.renveren.solme.ui.components.BottomNavItem
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun splashGivesWayToTheFirstTab() {
        FirstRunFlag.setOnboardingDone(ApplicationProvider.getApplicationContext())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            var route: String? = null
            rule.waitUntil(5_000) {
                scenario.onActivity { route = it.navController?.currentDestination?.route }
                route != null
            }
            assertEquals(BottomNavItem.Messages.route, route)
        }
    }
}
