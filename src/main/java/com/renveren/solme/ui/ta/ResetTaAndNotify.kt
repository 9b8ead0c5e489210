package com.renveren.solme.ui.ta

import com.renveren.solme.data.model.TA

/** Resets TA and notifies (call from coroutine with onTaUpdated from UI). */
internal suspend fun resetTaAndNotify(context: android.content.Context, ta: TA, onTaUpdated: () -> Unit) {
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { resetTa(context, ta) }
    // The conversation-change notice goes out only after the IO save has returned.
    com.renveren.solme.data.local.DataChangeNotifier.notifyConversationChanged()
    onTaUpdated()
}
