/*
 * Sets the published context window size back to zero.
 */
package com.renveren.solme.ui.chat

fun ChatViewModel.resetContextWindow() {
    _currentContextWindow.value = 0
}
