/*
 * Opens the chat for the activity's pending notification conversation id and then consumes it; a
 * null or empty id does nothing.
 */
package com.renveren.solme

import androidx.navigation.NavHostController

fun consumePendingNotification(mainActivity: MainActivity?, navController: NavHostController) {
    val act = mainActivity ?: return
    val convId = act.pendingNotificationConvId ?: return
    if (convId.isNotEmpty()) {
        navController.navigate("chat/$convId")
        act.consumePendingNotificationConvId()
    }
}
