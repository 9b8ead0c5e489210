/*
 * Shows a settings page for one conversation with five switches. Each switch decides whether one
 * kind of chat element (message, tool, thinking, OS, token) is drawn translucent. Each switch
 * starts from the value ConversationBackdropStore.isTranslucent returns for its type, and that
 * value is held in its own MutableState keyed on conversationId. A flip goes through
 * saveTranslucent, which first writes the new value into that state and then hands it to
 * ConversationBackdropStore.setTranslucent.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renveren.solme.R
import com.renveren.solme.ui.settings.SettingsSection
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.settings.SettingsToggleItem
import com.renveren.solme.ui.theme.LocalSolmeColors

/**
 * Takes the conversation to edit and a callback for the top bar's back action; the screen does not
 * navigate by itself.
 */
@Composable
fun TranslucentSettingsScreen(
    conversationId: String,
    onBack: () -> Unit
) {
    // The context is used both for the initial store reads below and for the writes in
    // saveTranslucent.
    val context = LocalContext.current
    val colors = LocalSolmeColors.current

    // Keyed on conversationId, so the store is read when the screen enters composition and again
    // only if the id changes. Ordinary recompositions keep the in-memory value instead of reading
    // again, so a change made to the store elsewhere while this screen is shown will not show up
    // on the switch.
    val isMessageTranslucent = remember(conversationId) {
        mutableStateOf(
            ConversationBackdropStore.isTranslucent(context, conversationId, ConversationBackdropStore.TranslucentType.MESSAGE)
        )
    }
    // Follows the same pattern as the message state: there is one MutableState per
    // TranslucentType, so flipping one switch only changes the state its own toggle reads.
    val isToolTranslucent = remember(conversationId) {
        mutableStateOf(
            ConversationBackdropStore.isTranslucent(context, conversationId, ConversationBackdropStore.TranslucentType.TOOL)
        )
    }
    val isThinkingTranslucent = remember(conversationId) {
        mutableStateOf(
            ConversationBackdropStore.isTranslucent(context, conversationId, ConversationBackdropStore.TranslucentType.THINKING)
        )
    }
    val isOsTranslucent = remember(conversationId) {
        mutableStateOf(
            ConversationBackdropStore.isTranslucent(context, conversationId, ConversationBackdropStore.TranslucentType.OS)
        )
    }
    val isTokenTranslucent = remember(conversationId) {
        mutableStateOf(
            ConversationBackdropStore.isTranslucent(context, conversationId, ConversationBackdropStore.TranslucentType.TOKEN)
        )
    }

    // The outer Box paints the theme's page background behind everything, including the top bar.
    Box(modifier = Modifier.fillMaxSize().background(colors.pageBg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            SettingsSubTopBar(title = stringResource(R.string.message_settings_backdrop_bubble_translucent), onBack = onBack)
            // Only the content below the top bar scrolls; the bar stays fixed.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                SettingsSection(
                    title = stringResource(R.string.message_settings_backdrop_bubble_translucent_hint),
                ) {
                    // The callback is remembered with context, conversationId and the state as
                    // keys. The same lambda instance is passed on each recomposition and is
                    // rebuilt only when one of those changes, for example when a different
                    // conversation is shown.
                    SettingsToggleItem(
                        icon = Icons.Default.ChatBubble,
                        title = stringResource(R.string.message_settings_translucent_section_msg),
                        subtitle = stringResource(R.string.message_settings_translucent_section_msg_hint),
                        checked = isMessageTranslucent.value,
                        onCheckedChange = remember(context, conversationId, isMessageTranslucent) {
                            { enabled ->
                                saveTranslucent(context, conversationId, isMessageTranslucent, ConversationBackdropStore.TranslucentType.MESSAGE, enabled)
                            }
                        }
                    )
                    SettingsToggleItem(
                        icon = Icons.Default.Widgets,
                        title = stringResource(R.string.message_settings_translucent_section_tool),
                        subtitle = stringResource(R.string.message_settings_translucent_section_tool_hint),
                        checked = isToolTranslucent.value,
                        onCheckedChange = remember(context, conversationId, isToolTranslucent) {
                            { enabled ->
                                saveTranslucent(context, conversationId, isToolTranslucent, ConversationBackdropStore.TranslucentType.TOOL, enabled)
                            }
                        }
                    )
                    SettingsToggleItem(
                        icon = Icons.Default.Psychology,
                        title = stringResource(R.string.message_settings_translucent_section_thinking),
                        subtitle = stringResource(R.string.message_settings_translucent_section_thinking_hint),
                        checked = isThinkingTranslucent.value,
                        onCheckedChange = remember(context, conversationId, isThinkingTranslucent) {
                            { enabled ->
                                saveTranslucent(context, conversationId, isThinkingTranslucent, ConversationBackdropStore.TranslucentType.THINKING, enabled)
                            }
                        }
                    )
                    SettingsToggleItem(
                        icon = Icons.Default.AutoAwesome,
                        title = stringResource(R.string.message_settings_translucent_section_os),
                        subtitle = stringResource(R.string.message_settings_translucent_section_os_hint),
                        checked = isOsTranslucent.value,
                        onCheckedChange = remember(context, conversationId, isOsTranslucent) {
                            { enabled ->
                                saveTranslucent(context, conversationId, isOsTranslucent, ConversationBackdropStore.TranslucentType.OS, enabled)
                            }
                        }
                    )
                    // This token toggle ends the list. Adding a new TranslucentType needs its own
                    // state above and its own toggle here, since nothing iterates over the enum.
                    SettingsToggleItem(
                        icon = Icons.Default.Label,
                        title = stringResource(R.string.message_settings_translucent_section_token),
                        subtitle = stringResource(R.string.message_settings_translucent_section_token_hint),
                        checked = isTokenTranslucent.value,
                        onCheckedChange = remember(context, conversationId, isTokenTranslucent) {
                            { enabled ->
                                saveTranslucent(context, conversationId, isTokenTranslucent, ConversationBackdropStore.TranslucentType.TOKEN, enabled)
                            }
                        }
                    )
                }
            }
        }
    }
}

// Updates the toggle state and persists the choice for this conversation.
private fun saveTranslucent(
    context: Context,
    conversationId: String,
    state: MutableState<Boolean>,
    type: ConversationBackdropStore.TranslucentType,
    enabled: Boolean,
) {
    // Assigning the state first makes the switch show the new value on the next recomposition. The
    // store call after it takes the same enabled value, so the screen and the store agree once the
    // function returns.
    state.value = enabled
    ConversationBackdropStore.setTranslucent(context, conversationId, type, enabled)
}
