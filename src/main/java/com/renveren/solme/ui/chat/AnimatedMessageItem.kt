package com.renveren.solme.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

/**
 * 消息入场动画：淡入并从自己一侧（用户右侧、TA 左侧）滑入，播放完后 markAnimated 记录，
 * 之后同一条消息再进入视野时直接显示。
 */
@Composable
fun AnimatedMessageItem(
    isUser: Boolean,
    alreadyAnimated: Boolean,
    markAnimated: () -> Unit,
    content: @Composable () -> Unit
) {
    val startOffsetPx = with(LocalDensity.current) { 24.dp.toPx() } * (if (isUser) 1f else -1f)
    val alpha = remember { Animatable(if (alreadyAnimated) 1f else 0f) }
    val translation = remember { Animatable(if (alreadyAnimated) 0f else startOffsetPx) }
    LaunchedEffect(Unit) {
        if (!alreadyAnimated) {
            // Both run in parallel and take the same 220ms.
            val fade = launch { animateAlphaIn(alpha) }
            val slide = launch { animateTranslationToZero(translation) }
            fade.join()
            slide.join()
            markAnimated()
        }
    }
    Box(
        modifier = Modifier.graphicsLayer {
            this.alpha = alpha.value
            translationX = translation.value
        }
    ) {
        content()
    }
}
