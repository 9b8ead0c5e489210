/*
 * Lists the frame-rate choices this device can use and saves the user's pick. The available
 * refresh rates are read once, and FrameRateManager's options are filtered against them. A tap
 * updates the local selection, persists it through FrameRateManager and, when the context is an
 * Activity, applies it to the current window.
 */
package com.renveren.solme.ui.settings

import android.app.Activity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.ui.theme.LocalSolmeColors

/**
 * 子页面：屏幕刷新率。「自动」之外只列出屏幕支持的刷新率；选择即保存并应用到当前窗口。
 */
@Composable
fun FrameRateSettingsScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    // The selected rate is seeded from the saved target and then changed only by taps on this
    // screen.
    var fps by remember { mutableIntStateOf(FrameRateManager.getTargetFps(context)) }
    // The display's supported rates are read once per composition lifetime.
    val supported = remember { FrameRateManager.getSupportedRefreshRates(context) }
    val options = remember(supported) {
        // The automatic option is always kept. Any other option stays only if some supported rate
        // lies within 1 of it. For example, a panel reporting 59.94 keeps a 60 option because the
        // gap is 0.06, while a panel reporting only 60 and 120 drops a 90 option.
        FrameRateManager.FPS_OPTIONS.filter { (rate, _) ->
            rate == FrameRateManager.FPS_AUTO || supported.any { kotlin.math.abs(it - rate) <= 1 }
        }
    }

    Scaffold(
        topBar = { SettingsSubTopBar(title = "屏幕刷新率", onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(modifier = Modifier.fillMaxSize().padding(pv)) {
            options.forEach { (rate, label) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The local state changes first, so the radio selection redraws, and
                            // then the choice is saved. It is applied to the window only when the
                            // context is an Activity; otherwise it is just saved.
                            fps = rate
                            FrameRateManager.setTargetFps(context, rate)
                            (context as? Activity)?.let { FrameRateManager.applyToActivity(it) }
                        }
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(stringResource(label), fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // The radio has no click handler of its own, so the whole row is the single
                    // touch target.
                    RadioButton(selected = fps == rate, onClick = null)
                }
            }
        }
    }
}
