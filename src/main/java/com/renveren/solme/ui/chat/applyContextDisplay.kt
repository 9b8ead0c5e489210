/*
 * Pushes the token estimate, the config's context window size and the last actual input count into
 * view-model state; a null input count clears the stored value.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.model.ApiConfig

fun ChatViewModel.applyContextDisplay(bestEstimate: Int, apiCfg: ApiConfig, lastActualInput: Int?) {
    _currentContextTokens.value = bestEstimate
    _currentContextWindow.value = apiCfg.contextWindow
    _lastActualInputTokens.value = lastActualInput
}
