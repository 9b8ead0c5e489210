package com.renveren.solme.ui.profile

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * 당기기 제스처에 대한 피드백.
 *
 * - 잠시 기다린 뒤 한 번의 진동을 준다.
 * - 늘어난 배너 높이를 스프링 애니메이션으로 0까지 되돌린다.
 * - 끝나면 피드백 재생 여부를 다시 false로 돌린다.
 */
internal suspend fun playPullFeedback(
    rootView: View,
    bannerExtraPx: MutableFloatState,
    pullFeedbackGiven: MutableState<Boolean>
) {
    // 진동과 복귀 애니메이션 전에 짧게 지연한다.
    delay(180)

    rootView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_PRESS)

    // Read after the delay, so the spring starts from whatever height the banner has by then.
    val currentBounce = bannerExtraPx.floatValue

    animate(
        initialValue = currentBounce,
        targetValue = 0f,
        initialVelocity = 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness   = Spring.StiffnessMediumLow
        )
    ) { value, _ ->
        bannerExtraPx.floatValue = value
    }

    // Reached only once the spring settles at 0; if the coroutine is cancelled first, the flag
    // stays true.
    pullFeedbackGiven.value = false
}
