/*
 * Suspending wrapper that returns DataStore's disabled flag for one conversation id, unchanged.
 */
package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.data.local.DataStore

internal suspend fun checkConversationDisabled(
    context: Context,
    convId: String,
): Boolean = DataStore.isConversationDisabled(context, convId)
