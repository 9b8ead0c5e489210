/*
 * Builds a click handler that starts a chat with the given ta.
 */
package com.renveren.solme.ui.ta

import com.renveren.solme.data.model.TA

fun startChatClick(onStartChat: (TA) -> Unit, ta: TA): () -> Unit = { onStartChat(ta) }
