package com.renveren.solme.ui.home

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.renveren.solme.util.SolmeLog

class BackdropDisposable(
    private val context: Context,
    private val backdropDraggingState: MutableState<Boolean>,
    private val backdropRatioState: MutableState<Float>,
    private val dragOffsetFractionState: MutableState<Float>,
) : DisposableEffectResult {
    // Keeps the current drag offset when the screen is disposed in the middle of a drag.
    override fun dispose() {
        // Saves only while a drag is in progress and the backdrop is partly open. With a ratio of
        // 0 the stored offset is left unchanged.
        if (backdropDraggingState.value && backdropRatioState.value > 0f) {
            SolmeLog.d("HomeScreen", "backdrop dispose during drag: save=${dragOffsetFractionState.value}")
            HomePrefs.setBackdropOffset(context, dragOffsetFractionState.value)
        }
    }
}
