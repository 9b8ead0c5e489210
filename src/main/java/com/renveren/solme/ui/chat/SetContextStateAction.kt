/*
 * Captures an estimated token count, an API config and the last actual input count, and writes
 * them to three view-model states when invoked.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.data.model.ApiConfig

/**
 * 设置 token 状态：估算值 + 上下文窗口 + 最后实际值
 */
class SetContextStateAction(
    private val viewModel: ChatViewModel,
    private val bestEstimate: Int,
    private val apiCfg: ApiConfig,
    private val lastActualInput: Int?,
) {
    operator fun invoke() {
        viewModel._currentContextTokens.value = bestEstimate
        viewModel._currentContextWindow.value = apiCfg.contextWindow
        // A null lastActualInput is written through as is.
        viewModel._lastActualInputTokens.value = lastActualInput
    }
}
