package com.renveren.solme

import android.content.Context
import androidx.navigation.NavHostController
import com.renveren.solme.data.model.TA
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openTaConversation(navController: NavHostController, context: Context, ta: TA) {
    // The conversation is looked up or created on IO, then navigation runs back on the caller's
    // dispatcher.
    val cId = withContext(Dispatchers.IO) { ensureSingleConversationForTa(context, ta) }
    navController.navigate("chat/$cId")
}
