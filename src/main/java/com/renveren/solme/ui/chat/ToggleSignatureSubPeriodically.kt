/*
 * Flips the flag until cancelled; starting from false it waits 10 s, shows, waits 5 s, hides, and
 * repeats.
 */
package com.renveren.solme.ui.chat

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** 周期性切换签名副标题：显示时停留 5 秒，隐藏时停留 10 秒 */
suspend fun toggleSignatureSubPeriodically(showSignatureSub: MutableState<Boolean>) {
    while (true) {
        val delayMs = if (showSignatureSub.value) 5000L else 10000L
        delay(delayMs)
        showSignatureSub.value = !showSignatureSub.value
    }
}
