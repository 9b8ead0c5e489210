package com.renveren.solme.ui.settings

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.renveren.solme.MainActivity
import com.renveren.solme.data.user.FirstRunFlag

/** Waits for the splash to give way to the NavHost, then opens [route] from MainActivity's NavController. */
internal fun AndroidComposeTestRule<*, MainActivity>.openRoute(route: String) {
    // Past the first-run onboarding, which would otherwise open over the route.
    FirstRunFlag.setOnboardingDone(activity)
    waitUntil(30_000) { activity.navController?.currentBackStackEntry != null }
    runOnUiThread { activity.navController!!.navigate(route) }
    waitForIdle()
}

/** Opens the settings page and taps its row [title]. */
internal fun AndroidComposeTestRule<*, MainActivity>.openSettingsItem(title: String) {
    openRoute("settings")
    onNode(hasText(title) and hasClickAction()).performScrollTo().performClick()
    waitForIdle()
}
