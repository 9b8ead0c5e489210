package com.renveren.solme.ui.settings

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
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
