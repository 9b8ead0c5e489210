package com.renveren.solme.ui.ta

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.TA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// reloads the tas and points the open menu at the reloaded copy of its ta
suspend fun refreshTas(context: Context, tas: MutableState<List<TA>>, taMenuFor: MutableState<TA?>) {
    // only the load runs on IO; state is written on the caller's context
    val allTas = withContext(Dispatchers.IO) { DataStore.getAllTAs(context) }
    tas.value = allTas
    // becomes null when the menu's ta is no longer in the reloaded list
    taMenuFor.value = allTas.firstOrNull { it.id == taMenuFor.value?.id }
}
