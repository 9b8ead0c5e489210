package com.renveren.solme.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun dragOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    actionWidthPx: Float
) {
    // Keep the row between fully closed and fully revealing the action area
    val newOffset = (offsetX.value + dragAmount).coerceIn(-actionWidthPx, 0f)
    // E.g. value -100, drag -50, width 120 gives -120; snapTo moves instantly, without a spring.
    offsetX.snapTo(newOffset)
}
