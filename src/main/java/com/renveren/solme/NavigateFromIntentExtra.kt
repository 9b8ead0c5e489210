/*
 * Opens the chat named by the launch intent's conversationId extra once the splash is hidden.
 */
package com.renveren.solme

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

fun navigateFromIntentExtra(
    activity: Activity?,
    navController: NavHostController,
    showSplash: MutableState<Boolean>
) {
    if (showSplash.value) return
    val convId = activity?.intent?.getStringExtra("conversationId")
    if (!convId.isNullOrEmpty()) {
        navController.navigate("chat/$convId")
        // Removing the extra stops later calls from reopening that chat.
        activity?.intent?.removeExtra("conversationId")
    }
}
