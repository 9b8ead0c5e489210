/*
 * Shows a full-screen editor for one conversation's session instruction, backed by
 * SessionInstructionStore and keyed by conversationId. The instruction text is read from the store
 * once and kept in local Compose state while the user types. It is written back when the confirm
 * button is pressed or when the screen leaves composition. The two toggles, for enabling the
 * instruction and choosing its position, write to the store immediately on each change, separately
 * from the text. Leaving through the top bar's back action saves the text only through the dispose
 * path.
 */
package com.renveren.solme.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renveren.solme.R
import com.renveren.solme.data.local.SessionInstructionStore
import com.renveren.solme.ui.components.SolmeTextField
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.settings.SettingsToggleItem
import com.renveren.solme.ui.theme.LocalSolmeColors

@Composable
fun SessionInstructionEditorScreen(
    conversationId: String,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current
    // Local state holds the draft, and the store is not touched while typing, so unsaved edits
    // live only here until confirm or dispose.
    var text by remember {
        mutableStateOf(SessionInstructionStore.getInstruction(context, conversationId))
    }
    // rememberUpdatedState 使 DisposableEffect 只注册一次，
    // 释放时仍能读到最新文本并保存
    val latestText by rememberUpdatedState(text)
    // The Unit key means the effect starts once and its dispose runs only when the screen leaves
    // composition. That covers the plain back action, which has no save of its own.
    DisposableEffect(Unit) {
        onDispose { SessionInstructionStore.setInstruction(context, conversationId, latestText) }
    }
    Box(modifier = Modifier.fillMaxSize().background(colors.pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            SettingsSubTopBar(
                title = stringResource(R.string.session_instruction_editor_title),
                onBack = onBack
            ) {
                // Saves the current draft before navigating back; the dispose save that follows
                // writes the same text again.
                TextButton(onClick = {
                    SessionInstructionStore.setInstruction(context, conversationId, text)
                    onBack()
                }) {
                    Text(stringResource(R.string.confirm))
                }
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // The chat uses the instruction only while it is on, at the chosen position.
                var enabled by remember { mutableStateOf(SessionInstructionStore.isEnabled(context, conversationId)) }
                // The toggle shows on only when the stored position equals POSITION_TAIL_REMINDER,
                // and any other stored value shows it off. Switching it writes TAIL_REMINDER when
                // on and SYSTEM_TAIL when off, so after any change the stored position is one of
                // these two.
                var asReminder by remember {
                    mutableStateOf(SessionInstructionStore.getPosition(context, conversationId) == SessionInstructionStore.POSITION_TAIL_REMINDER)
                }
                SettingsToggleItem(
                    icon = Icons.Default.EditNote,
                    title = "启用会话指令",
                    subtitle = "",
                    checked = enabled,
                    onCheckedChange = { enabled = it; SessionInstructionStore.setEnabled(context, conversationId, it) }
                )
                SettingsToggleItem(
                    icon = Icons.Default.Schedule,
                    title = "作为最新消息后的提醒",
                    subtitle = "关闭时附加在系统提示词末尾",
                    checked = asReminder,
                    onCheckedChange = {
                        asReminder = it
                        SessionInstructionStore.setPosition(
                            context, conversationId,
                            if (it) SessionInstructionStore.POSITION_TAIL_REMINDER else SessionInstructionStore.POSITION_SYSTEM_TAIL
                        )
                    }
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    stringResource(R.string.session_instruction_editor_hint),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(modifier = Modifier.height(12.dp))
                // Each edit only updates text. The minimum height of 320 dp keeps a large typing
                // area even when the draft is empty.
                SolmeTextField(
                    value = text,
                    onValueChange = { text = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 320.dp),
                    textStyle = TextStyle(fontSize = 14.sp)
                )
            }
        }
    }
}
