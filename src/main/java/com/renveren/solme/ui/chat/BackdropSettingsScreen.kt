package com.renveren.solme.ui.chat

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.renveren.solme.R
import com.renveren.solme.ui.components.AvatarRefresh
import com.renveren.solme.ui.components.CropRequestHolder
import com.renveren.solme.ui.components.SolmeTextField
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.ui.settings.SettingsItem
import com.renveren.solme.ui.settings.SettingsSection
import com.renveren.solme.ui.settings.SettingsSliderItem
import com.renveren.solme.ui.settings.SettingsSubTopBar
import com.renveren.solme.ui.settings.SettingsToggleItem
import com.renveren.solme.ui.theme.LocalSolmeColors

@Composable
fun BackdropSettingsScreen(
    conversationId: String,
    onBack: () -> Unit,
    onNavigateToCrop: () -> Unit,
    onBubbleTranslucentClick: () -> Unit = {},
    onBracketStyleClick: () -> Unit = {},
) {
    val context = LocalContext.current
    val colors = LocalSolmeColors.current

    // Keyed on conversationId, so switching conversations reads that conversation's stored
    // backdrop instead of keeping the old one, and on AvatarRefresh's trigger, so a backdrop saved
    // after the crop screen has returned here is read again.
    val refreshTrigger by AvatarRefresh.refreshTrigger.collectAsState()
    var backdropPath by remember(conversationId, refreshTrigger) { mutableStateOf(ConversationBackdropStore.get(context, conversationId)) }

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            CropRequestHolder.request(
                CropRequestHolder.Request(
                    imageUri = it,
                    onCropConfirmed = { resultBitmap ->
                        AvatarRefresh.launch {
                            // This runs in the crop confirm callback, after the crop screen has
                            // produced the bitmap, not when the image is picked.
                            val path = ConversationBackdropStore.saveBitmap(context, conversationId, resultBitmap)
                            // An empty path leaves the previous backdrop state unchanged, so a
                            // failed save never clears a working backdrop.
                            if (path.isNotEmpty()) backdropPath = path
                        }
                    },
                    onBack = {},
                    cropAspectRatio = 0.5625f,
                )
            )
            // The request is stored before navigating, so it is already in place when the crop
            // screen opens.
            onNavigateToCrop()
        }
    }

    var showBackdropDialog by remember { mutableStateOf(false) }

    // The typing indicator's switch and the avatar and font sizes are global; the indicator's
    // text and the thinking duration belong to this conversation.
    var typingOn by remember { mutableStateOf(ChatSettingsManager.isTypingIndicatorEnabled(context)) }
    var typingText by remember(conversationId) { mutableStateOf(ChatSettingsManager.getTypingIndicatorText(context, conversationId)) }
    var showTypingDialog by remember { mutableStateOf(false) }
    var avatarSize by remember { mutableIntStateOf(ChatSettingsManager.getChatAvatarSize(context)) }
    var fontSize by remember { mutableIntStateOf(ChatSettingsManager.getGlobalFontSize(context)) }
    var showThinkingDuration by remember(conversationId) { mutableStateOf(ChatSettingsManager.isShowThinkingDuration(context, conversationId)) }

    // Bumped on every resume so settings changed on other screens are read again
    val lifecycleOwner = LocalLifecycleOwner.current
    var resumeRefresh by remember { mutableIntStateOf(0) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) resumeRefresh++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycleOwner changes, stops a stale screen
        // from bumping the counter.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Keyed on resumeRefresh as well, so returning from the bracket style screen re-reads the
    // mode.
    val bracketMode = remember(conversationId, resumeRefresh) {
        ChatSettingsManager.getBracketStyleMode(context, conversationId)
    }
    // Bracket style mode is a bit set: 1 italic, 2 translucent, 4 small, 8 standalone
    val activeBrackets = buildList {
        if ((bracketMode and 1) != 0) add(stringResource(R.string.bracket_style_italic))
        if ((bracketMode and 2) != 0) add(stringResource(R.string.bracket_style_translucent))
        if ((bracketMode and 4) != 0) add(stringResource(R.string.bracket_style_small))
        if ((bracketMode and 8) != 0) add(stringResource(R.string.bracket_style_standalone))
    }
    // A mode of 0 sets no bits, so the subtitle reads as off rather than as blank text.
    val bracketStyleText = if (activeBrackets.isEmpty()) stringResource(R.string.bracket_style_off)
        else activeBrackets.joinToString(" · ")

    if (showBackdropDialog) {
        AlertDialog(
            onDismissRequest = { showBackdropDialog = false },
            confirmButton = {
                TextButton(onClick = { showBackdropDialog = false; pickImage.launch("image/*") }) {
                    Text(stringResource(R.string.onboarding_bg_change))
                }
            },
            dismissButton = {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    // Reset is offered only while a custom backdrop is set.
                    if (backdropPath != null) {
                        TextButton(onClick = {
                            ConversationBackdropStore.reset(context, conversationId)
                            backdropPath = null
                            showBackdropDialog = false
                        }) {
                            Text(stringResource(R.string.memory_reset_default))
                        }
                    }
                    TextButton(onClick = { showBackdropDialog = false }) {
                        Text(stringResource(R.string.common_cancel))
                    }
                }
            },
            title = { Text(stringResource(R.string.message_settings_backdrop)) },
            text = { Text(if (backdropPath != null) stringResource(R.string.message_settings_backdrop_custom) else stringResource(R.string.message_settings_backdrop_default)) },
        )
    }

    if (showTypingDialog) {
        var input by remember { mutableStateOf(typingText) }
        AlertDialog(
            onDismissRequest = { showTypingDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    // A blank text is stored as is and reads back as the default.
                    ChatSettingsManager.setTypingIndicatorText(context, conversationId, input.trim())
                    typingText = ChatSettingsManager.getTypingIndicatorText(context, conversationId)
                    showTypingDialog = false
                }) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = {
                TextButton(onClick = { showTypingDialog = false }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text("输入提示文字") },
            text = {
                SolmeTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.settings_typing_indicator_default)) },
                    singleLine = true,
                )
            },
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.pageBg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            SettingsSubTopBar(stringResource(R.string.message_settings_section_appearance), onBack = onBack)
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                SettingsSection(stringResource(R.string.message_settings_backdrop)) {
                    SettingsItem(
                        icon = Icons.Default.Image,
                        title = stringResource(R.string.message_settings_backdrop),
                        subtitle = if (backdropPath != null) stringResource(R.string.message_settings_backdrop_custom) else stringResource(R.string.message_settings_backdrop_default),
                        onClick = {
                            showBackdropDialog = true
                        },
                    )
                }

                SettingsSection(stringResource(R.string.message_settings_backdrop_bubble_translucent)) {
                    SettingsItem(
                        icon = Icons.Default.BlurOn,
                        title = stringResource(R.string.message_settings_backdrop_bubble_translucent),
                        subtitle = stringResource(R.string.message_settings_backdrop_bubble_translucent_hint),
                        onClick = onBubbleTranslucentClick,
                    )
                }

                SettingsSection(stringResource(R.string.message_settings_bracket_style)) {
                    SettingsItem(
                        icon = Icons.Default.FormatQuote,
                        title = stringResource(R.string.message_settings_bracket_style),
                        subtitle = bracketStyleText,
                        onClick = onBracketStyleClick,
                    )
                }

                // Read once per conversation and not on resume, so this screen's own toggle is the
                // only thing that updates it.
                val markdownOn = remember(conversationId) { mutableStateOf(ChatSettingsManager.isMarkdownEnabled(context, conversationId)) }
                SettingsSection(stringResource(R.string.message_settings_markdown)) {
                    SettingsToggleItem(
                        Icons.Default.Code,
                        stringResource(R.string.message_settings_markdown),
                        if (markdownOn.value) stringResource(R.string.message_settings_markdown_on) else stringResource(R.string.message_settings_markdown_off),
                        markdownOn.value,
                    ) {
                        // Local state is set first, so the switch moves at once, and the stored
                        // value is then written for the conversation.
                        markdownOn.value = it
                        ChatSettingsManager.setMarkdownEnabled(context, conversationId, it)
                    }
                }

                SettingsSection("正在输入提示") {
                    SettingsToggleItem(
                        Icons.Default.Keyboard,
                        "显示正在输入",
                        if (typingOn) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        typingOn,
                    ) {
                        typingOn = it
                        ChatSettingsManager.setTypingIndicatorEnabled(context, it)
                    }
                    if (typingOn) {
                        SettingsItem(
                            icon = Icons.Default.Edit,
                            title = "输入提示文字",
                            subtitle = typingText,
                            onClick = { showTypingDialog = true },
                        )
                    }
                }

                SettingsSection("显示") {
                    SettingsSliderItem(
                        Icons.Default.AccountCircle,
                        "头像大小",
                        "$avatarSize dp",
                        avatarSize.toFloat(),
                        ChatSettingsManager.MIN_CHAT_AVATAR_SIZE.toFloat()..ChatSettingsManager.MAX_CHAT_AVATAR_SIZE.toFloat(),
                        steps = ChatSettingsManager.MAX_CHAT_AVATAR_SIZE - ChatSettingsManager.MIN_CHAT_AVATAR_SIZE - 1,
                    ) {
                        avatarSize = Math.round(it)
                        ChatSettingsManager.setChatAvatarSize(context, avatarSize)
                    }
                    SettingsSliderItem(
                        Icons.Default.FormatSize,
                        "字体大小",
                        "$fontSize sp",
                        fontSize.toFloat(),
                        ChatSettingsManager.MIN_GLOBAL_FONT_SIZE.toFloat()..ChatSettingsManager.MAX_GLOBAL_FONT_SIZE.toFloat(),
                        steps = ChatSettingsManager.MAX_GLOBAL_FONT_SIZE - ChatSettingsManager.MIN_GLOBAL_FONT_SIZE - 1,
                    ) {
                        fontSize = Math.round(it)
                        ChatSettingsManager.setGlobalFontSize(context, fontSize)
                    }
                    SettingsToggleItem(
                        Icons.Default.Timer,
                        "显示思考时长",
                        if (showThinkingDuration) stringResource(R.string.settings_on) else stringResource(R.string.settings_off),
                        showThinkingDuration,
                    ) {
                        showThinkingDuration = it
                        ChatSettingsManager.setShowThinkingDuration(context, conversationId, it)
                    }
                }
            }
        }
    }
}
