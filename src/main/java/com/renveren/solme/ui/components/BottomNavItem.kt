/*
 * Declares the three bottom tabs, each with its own route, label and icon, and exposes them
 * through the companion in the fixed order Messages, Tas, Profile.
 */
package com.renveren.solme.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom tabs of MainActivity's NavHost; [route] is each tab's destination. */
sealed class BottomNavItem(val route: String, val label: String, val icon: ImageVector) {
    object Messages : BottomNavItem("messages", "消息", Icons.Default.Chat)
    object Tas : BottomNavItem("tas", "TA", Icons.Default.People)
    object Profile : BottomNavItem("profile", "我", Icons.Default.Person)

    companion object {
        /**
         * A getter, so each read builds a new list; the objects in it are the same singletons
         * every time.
         */
        val items: List<BottomNavItem> get() = listOf(Messages, Tas, Profile)
    }
}
