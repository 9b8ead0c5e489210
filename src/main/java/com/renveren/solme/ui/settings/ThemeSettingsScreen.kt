/*
 * Shows each ThemeMode as a row with a radio button and stores the tapped one through ThemeManager
 * at once, with no separate save step. The screen keeps its own copy of the mode only to draw the
 * selection, while the stored preference is what the app theme reads.
 */
package com.renveren.solme.ui.settings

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.ui.theme.LocalSolmeColors
import com.renveren.solme.ui.theme.ThemeManager
import com.renveren.solme.ui.theme.ThemeMode

/**
 * 子页面：主题（浅色 / 深色 / 跟随系统）。选择即保存，SolmeTheme 通过偏好监听立刻切换。
 */
@Composable
fun ThemeSettingsScreen(onBack: () -> Unit = {}) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    // Read once when the screen enters composition, because the remember has no key. After that
    // only taps here change it.
    var mode by remember { mutableStateOf(ThemeManager.getMode(context)) }

    Scaffold(
        topBar = { SettingsSubTopBar(title = "主题", onBack = onBack) },
        containerColor = colors.pageBg
    ) { pv ->
        Column(modifier = Modifier.fillMaxSize().padding(pv)) {
            // One row per ThemeMode entry, in declaration order, so a new entry gets its own row
            // with no other change here.
            ThemeMode.entries.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // The local state is set first so the radio moves on this
                            // recomposition, and then the choice is persisted. Tapping the row
                            // that is already selected writes the same mode again.
                            mode = option
                            ThemeManager.setMode(context, option)
                        }
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(ThemeManager.modeDisplayName(option), fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // onClick is null, so the radio takes no touches of its own and the row's
                    // clickable handles every tap.
                    RadioButton(selected = mode == option, onClick = null)
                }
            }
        }
    }
}
