/*
 * Edits three per-conversation bracket display settings: style flags, the scope they apply to, and
 * the bracket pairs. Each control loads its starting value from ChatSettingsManager for the given
 * conversationId, keeps it in Compose state, and writes back through the manager on every change,
 * so there is no separate save step. The state is remembered with conversationId as the key, so
 * opening another conversation reloads the stored values. The pairs text is written back only when
 * it passes validation.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CenterFocusStrong
import androidx.compose.material.icons.filled.FormatItalic
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.ui.components.SolmeTextField
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.ui.settings.SettingsSection
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.settings.SettingsToggleItem
import com.renveren.solme.ui.theme.LocalSolmeColors

/**
 * Composable settings page for one conversation; onBack is handed to the top bar and is the only
 * way out of the screen.
 */
@Composable
fun BracketStyleSettingsScreen(conversationId: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    val mgr = ChatSettingsManager
    // 位掩码：1-斜体 2-半透明 4-小字号 8-独立
    var bitmask by remember(conversationId) { mutableIntStateOf(mgr.getBracketStyleMode(context, conversationId)) }
    var scope by remember(conversationId) { mutableStateOf(mgr.getBracketScope(context, conversationId)) }
    var pairsText by remember(conversationId) { mutableStateOf(mgr.getBracketPairs(context, conversationId)) }
    // Not tied to conversationId; it starts false, so the hint is shown rather than the error
    // until the user edits the pairs.
    var pairsError by remember { mutableStateOf(false) }

    // Scope value 0 is paired with the AI-only label and 1 with the all-messages label; the same
    // Int is what gets stored.
    val scopeOptions = listOf(0 to stringResource(R.string.bracket_scope_ai_only), 1 to stringResource(R.string.bracket_scope_all))

    Box(modifier = Modifier.fillMaxSize().background(colors.pageBg)) {
        Column(Modifier.fillMaxSize()) {
            SettingsSubTopBar(stringResource(R.string.message_settings_bracket_style), onBack)
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                SettingsSection(stringResource(R.string.bracket_style_mode_label)) {
                    // Checked state is the italic bit; the other three toggles repeat this pattern
                    // with bits 2, 4 and 8.
                    SettingsToggleItem(Icons.Default.FormatItalic, stringResource(R.string.bracket_style_italic), stringResource(R.string.bracket_style_italic_hint), (bitmask and 1) != 0) {
                        // OR sets the bit and AND with its inverse clears it, leaving the other
                        // bits unchanged. For example, with mask 5 (italic and small), turning
                        // italic off gives 5 and ~1 = 4, and turning translucent on then gives 4
                        // or 2 = 6.
                        bitmask = if (it) bitmask or 1 else bitmask and 1.inv()
                        mgr.setBracketStyleMode(context, conversationId, bitmask)
                    }
                    SettingsToggleItem(Icons.Default.WaterDrop, stringResource(R.string.bracket_style_translucent), stringResource(R.string.bracket_style_translucent_hint), (bitmask and 2) != 0) {
                        bitmask = if (it) bitmask or 2 else bitmask and 2.inv()
                        mgr.setBracketStyleMode(context, conversationId, bitmask)
                    }
                    SettingsToggleItem(Icons.Default.FormatSize, stringResource(R.string.bracket_style_small), stringResource(R.string.bracket_style_small_hint), (bitmask and 4) != 0) {
                        bitmask = if (it) bitmask or 4 else bitmask and 4.inv()
                        mgr.setBracketStyleMode(context, conversationId, bitmask)
                    }
                    SettingsToggleItem(Icons.Default.CenterFocusStrong, stringResource(R.string.bracket_style_standalone), stringResource(R.string.bracket_style_standalone_hint), (bitmask and 8) != 0) {
                        bitmask = if (it) bitmask or 8 else bitmask and 8.inv()
                        mgr.setBracketStyleMode(context, conversationId, bitmask)
                    }
                }
                SettingsSection(stringResource(R.string.bracket_style_scope_label)) {
                    // One row per option; picking a row updates the local scope and saves it
                    // straight away.
                    scopeOptions.forEach { (value, label) ->
                        SelectableOptionRow(scope == value, label) { scope = value; mgr.setBracketScope(context, conversationId, value) }
                    }
                }
                SettingsSection(stringResource(R.string.bracket_style_pairs_label)) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // The field always shows the raw text, but storage only gets the
                        // whitespace-stripped form, and only when that form is non-empty and has
                        // an even length. For example, "( ) [ ]" strips to "()[]" (4 chars), which
                        // is saved; "([)" strips to 3 chars, which sets the error and leaves the
                        // stored value at its last valid form.
                        SolmeTextField(
                            value = pairsText,
                            onValueChange = {
                                pairsText = it
                                val valid = it.filter { ch -> !ch.isWhitespace() }.let { s -> s.isNotEmpty() && s.length % 2 == 0 }
                                pairsError = !valid
                                if (valid) mgr.setBracketPairs(context, conversationId, it.filter { ch -> !ch.isWhitespace() })
                            },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(fontSize = 13.sp)
                        )
                        // Swaps the hint for the error string, in the theme error colour, while
                        // the current input is invalid.
                        Text(
                            text = if (pairsError) stringResource(R.string.bracket_style_pairs_error) else stringResource(R.string.bracket_style_pairs_hint),
                            modifier = Modifier.padding(top = 4.dp),
                            color = if (pairsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    }
}

/**
 * The whole row is clickable, and the RadioButton gets the same onClick, so tapping either one
 * selects the option.
 */
@Composable
private fun SelectableOptionRow(selected: Boolean, label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = onClick)
        Spacer(Modifier.width(8.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp)
    }
}
