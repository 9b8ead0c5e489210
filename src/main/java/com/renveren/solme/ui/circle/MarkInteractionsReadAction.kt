/*
 * Suspending action that calls CircleStore.markAllInteractionsRead with the context it holds.
 */
package com.renveren.solme.ui.circle

import android.content.Context

import com.renveren.solme.data.local.CircleStore

internal class MarkInteractionsReadAction(
    private val context: Context,
) {
    suspend operator fun invoke() {
        CircleStore.markAllInteractionsRead(context)
    }
}
