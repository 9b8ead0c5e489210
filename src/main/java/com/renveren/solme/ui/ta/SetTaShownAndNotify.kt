package com.renveren.solme.ui.ta

import com.renveren.solme.data.model.TA

/** Sets TA shown/hidden and notifies (call from coroutine with onTaUpdated from UI). */
internal suspend fun setTaShownAndNotify(context: android.content.Context, ta: TA, show: Boolean, onTaUpdated: () -> Unit) {
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { setTaShown(context, ta, show) }
    // Runs after the write finishes, so anything then reading the store sees the new flag.
    com.renveren.solme.data.local.DataChangeNotifier.notifyConversationChanged()
    onTaUpdated()
}
