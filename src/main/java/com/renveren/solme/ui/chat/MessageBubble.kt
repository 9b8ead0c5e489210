/*
 * Draws one chat message row and the pieces around it. MessageBubble sends SYSTEM messages to a
 * one-line centred notice. Other messages get a row whose bubble shows either a sticker image with
 * its own long-press menu or SelectableText, which can receive cached Markdown spans and bracket
 * styling. Stickers and avatar bitmaps load off the main thread through produceState. The thinking
 * card's full-text dialog reports opening and closing to the caller through onPopupOpenedChange.
 */
package com.renveren.solme.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.text.Spannable
import android.text.SpannableString

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.renveren.solme.data.local.sticker.StickerEntity
import com.renveren.solme.data.local.sticker.StickerStore
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.ui.theme.LocalGlobalFontSize

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File

/**
 * 一条聊天消息：TA 消息左侧带头像，用户消息靠右。
 *
 * 表情包消息（stickerId 对应的表情仍在）在气泡内显示表情图片而不是文字。
 * 气泡上方是思考过程（thinkingMode 非关闭时）和内心 OS 卡片，气泡内是正文（SelectableText：
 * 长按弹出 复制 / 全选 / 引用 / 收藏 / 撤回 菜单），引用消息在正文下方显示被引用的内容，点击跳到原消息；
 * 开启 token 显示时气泡下方标出用量。
 */
@Composable
fun MessageBubble(
    message: Message,
    thinkingMode: Int,
    showThinkingDuration: Boolean,
    showTokens: Boolean,
    conversationAvatarPath: String?,
    onAvatarClick: (() -> Unit)?,
    isHighlighted: Boolean,
    showOsConfig: Boolean,
    onFavorite: () -> Unit,
    onQuote: () -> Unit,
    onRecall: (() -> Unit)?,
    onScrollToMessage: (String) -> Unit,
    bubbleTranslucent: Boolean,
    thinkingTranslucent: Boolean,
    osTranslucent: Boolean,
    tokenTranslucent: Boolean,
    bracketStyleMode: Int,
    bracketPairsRaw: String?,
    bracketScopeMode: Int,
    markdownEnabled: Boolean,
    onPopupOpenedChange: ((Boolean) -> Unit)?,
) {
    // System messages return before any layout, so none of the callbacks or display flags apply to
    // them.
    if (message.role == MessageRole.SYSTEM) {
        SystemNotice(message)
        return
    }
    val isUser = message.role == MessageRole.USER
    val context = LocalContext.current
    val fontSize = LocalGlobalFontSize.current
    // Example: a 400 dp wide screen limits bubbles to 288 dp. The width is read from the
    // configuration, so the limit follows rotation.
    val maxBubbleWidth = (LocalConfiguration.current.screenWidthDp * 0.72f).dp
    // Fades over 300 ms between a 15% primary tint and transparent, so a message located by a
    // quote jump does not change colour abruptly.
    val highlightColor by animateColorAsState(
        targetValue = if (isHighlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent,
        animationSpec = tween(300),
        label = "highlight"
    )
    // Keyed on content, so quote parsing reruns only when the text changes; with a null result the
    // whole content becomes the body.
    val quote = remember(message.content) { parseQuote(message.content) }
    val bodyText = quote?.replyContent ?: message.content
    // Starts as null and is keyed on stickerId, so the text body is shown until the lookup
    // returns. A lookup that returns null keeps the text.
    val sticker by produceState<StickerEntity?>(initialValue = null, message.stickerId) {
        value = message.stickerId?.let { id -> withContext(Dispatchers.IO) { StickerStore.getStickerById(context, id) } }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(highlightColor)
            // The located (quote jump) message reads as selected to accessibility services.
            .semantics { selected = isHighlighted }
            .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Only TA messages get the avatar and the gap; user rows sit at the right through
        // Arrangement.End.
        if (!isUser) {
            ChatAvatar(conversationAvatarPath, onAvatarClick)
            Spacer(Modifier.width(8.dp))
        }
        Column(
            modifier = Modifier.widthIn(max = maxBubbleWidth),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
        ) {
            val thinking = message.thinkingContent
            // Thinking appears only for TA messages with non-blank thinking text when the mode is
            // not THINKING_OFF. The duration is passed only when showThinkingDuration is on.
            if (!isUser && !thinking.isNullOrBlank() && thinkingMode != ChatSettingsManager.THINKING_OFF) {
                ThinkingCard(
                    thinking = thinking,
                    durationMs = message.thinkingDurationMs.takeIf { showThinkingDuration },
                    autoExpand = thinkingMode == ChatSettingsManager.THINKING_AUTO_EXPAND,
                    translucent = thinkingTranslucent,
                    onPopupOpenedChange = onPopupOpenedChange
                )
                Spacer(Modifier.size(4.dp))
            }
            val os = message.osContent
            // The inner OS card needs the showOsConfig flag as well as non-blank OS text.
            if (!isUser && showOsConfig && !os.isNullOrBlank()) {
                SideCard(title = "内心 OS", text = os, translucent = osTranslucent)
                Spacer(Modifier.size(4.dp))
            }
            val bubbleColor = if (isUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
            val textColor = if (isUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
            // The clip comes before the background so the colour fills only the rounded shape.
            // Translucency lowers the alpha to 0.6 without changing the theme colour.
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(bubbleColor.copy(alpha = if (bubbleTranslucent) 0.6f else 1f))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                // Brackets are styled when a style is chosen (mode above 0) and either the scope
                // covers all messages or this is a TA message. Otherwise SelectableText gets style
                // 0.
                val bracketsApply = bracketStyleMode > 0 &&
                    (bracketScopeMode == ChatSettingsManager.BRACKET_SCOPE_ALL || !isUser)
                // Only TA messages are pre-rendered as Markdown; user messages pass null
                // preRendered.
                val rendered = if (markdownEnabled && !isUser) rememberMarkdownSpannable(bodyText) else null
                // Copied to a local val so the delegated state can be smart-cast to non-null.
                val shownSticker = sticker
                if (shownSticker != null) Box {
                    // A picture has no text selection, so a long press opens the message menu's
                    // actions that apply to it (copy and select all do not).
                    var stickerMenu by remember { mutableStateOf(false) }
                    // Loads the sticker file through Coil. The empty onClick is there only because
                    // combinedClickable takes one alongside the long press.
                    AsyncImage(
                        model = File(shownSticker.filePath),
                        contentDescription = shownSticker.name,
                        modifier = Modifier.size(120.dp).clip(RoundedCornerShape(8.dp))
                            .combinedClickable(onClick = {}, onLongClick = { stickerMenu = true })
                    )
                    DropdownMenu(expanded = stickerMenu, onDismissRequest = { stickerMenu = false }) {
                        DropdownMenuItem(text = { Text("引用") }, onClick = { stickerMenu = false; onQuote() })
                        DropdownMenuItem(text = { Text("收藏") }, onClick = { stickerMenu = false; onFavorite() })
                        // Recall is listed only when the caller passes onRecall. Each item closes
                        // the menu before running its callback.
                        if (onRecall != null) DropdownMenuItem(text = { Text("撤回") }, onClick = { stickerMenu = false; onRecall() })
                    }
                } else SelectableText(
                    text = bodyText,
                    textColor = textColor,
                    fontSize = fontSize.sp,
                    lineHeight = (fontSize * 1.5f).sp,
                    isUser = isUser,
                    onFavorite = onFavorite,
                    onQuote = onQuote,
                    onRecall = onRecall,
                    bracketStyle = if (bracketsApply) bracketStyleMode else 0,
                    bracketPairs = bracketPairsRaw ?: ChatSettingsManager.DEFAULT_BRACKET_PAIRS,
                    preRendered = rendered
                )
                // The quote box sits under the body for sticker and text messages alike.
                if (quote != null) {
                    Spacer(Modifier.size(6.dp))
                    QuoteBox(quote, isUser, onScrollToMessage)
                }
            }
            // The token line needs showTokens, a TA message and at least one known count; a
            // missing count prints as 0.
            if (showTokens && !isUser && (message.inputTokens != null || message.outputTokens != null)) {
                Text(
                    text = buildString {
                        append("输入 ${message.inputTokens ?: 0} · 输出 ${message.outputTokens ?: 0}")
                        // Example: 120 input, 45 output and 30 thinking tokens give "输入 120 · 输出
                        // 45 · 思考 30". Zero or null thinking tokens add nothing.
                        message.thinkingTokens?.takeIf { it > 0 }?.let { append(" · 思考 $it") }
                    },
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (tokenTranslucent) 0.35f else 0.55f),
                    modifier = Modifier.padding(top = 2.dp, start = 4.dp)
                )
            }
        }
    }
}

/** 上下文摘要等系统消息：居中一行灰字。 */
@Composable
private fun SystemNotice(message: Message) {
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        // Shows only the first non-blank line, cut with an ellipsis; content with no non-blank
        // line shows empty text.
        Text(
            text = message.content.lineSequence().firstOrNull { it.isNotBlank() }.orEmpty(),
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** TA 头像：头像文件解码后缓存；没有头像时显示占位图标。 */
@Composable
internal fun ChatAvatar(path: String?, onClick: (() -> Unit)?) {
    val context = LocalContext.current
    // Read from settings once, when the avatar enters composition, so a changed size applies only
    // to avatars created afterwards.
    val size = remember { ChatSettingsManager.getChatAvatarSize(context) }
    // The initial value is a synchronous cache lookup, so a cached avatar appears on the first
    // frame without the placeholder. Keying on path restarts the load when the path changes.
    val bitmap by produceState(initialValue = path?.let { avatarBitmapCache.get(it) }, path) {
        value = path?.let { avatarBitmapCache.get(it) }
        // Decoding runs on IO only on a cache miss with a non-empty path. A null decode result
        // leaves the placeholder icon.
        if (!path.isNullOrEmpty() && value == null) {
            value = withContext(Dispatchers.IO) { decodeAvatarBitmap(path, path, AVATAR_TARGET_SIZE) }
        }
    }
    // Clickable only when onClick is given, so an avatar without a handler gets no click
    // behaviour.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        val bmp = bitmap
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size.dp)
            )
        } else {
            Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

/** Markdown 渲染结果按文本与配色缓存。 */
@Composable
private fun rememberMarkdownSpannable(text: String): Spannable {
    val context = LocalContext.current
    val palette = rememberMarkdownConfig()
    return remember(text, palette) {
        // The key joins the palette hash, the text hash and the text length. The same text under
        // the same palette maps to the same key, and a palette with a different hash gives a
        // different key.
        val key = "${palette.hashCode()}_${text.hashCode()}_${text.length}"
        // The shared cache is checked first, so the same text in another bubble or a fresh
        // remember skips parsing.
        MarkdownRenderer.getCachedSingleBlock(key) ?: run {
            val parsed = MarkdownRenderer.getMarkwon(context, palette).toMarkdown(text)
            // toMarkdown returns a Spanned; a result that is not already Spannable is wrapped so
            // the function can return Spannable.
            val spannable = parsed as? Spannable ?: SpannableString(parsed)
            MarkdownRenderer.putCachedSingleBlock(key, spannable)
            spannable
        }
    }
}

/** 引用框：作者与被引用内容，点击定位到原消息（有 id 时）。 */
@Composable
private fun QuoteBox(quote: ParsedQuote, isUser: Boolean, onScrollToMessage: (String) -> Unit) {
    val color = if (isUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
    // Copied to a val so the click lambda can use it as non-null; a quote without an id is not
    // clickable.
    val id = quote.messageId
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.12f))
            .then(if (id != null) Modifier.clickable { onScrollToMessage(id) } else Modifier)
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        // The author and the quoted text are joined by a full-width colon and cut at two lines.
        Text(
            text = "${quote.author}：${quote.quotedContent}",
            fontSize = 12.sp,
            color = color.copy(alpha = 0.75f),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** 内心 OS 等附属卡片。 */
@Composable
private fun SideCard(title: String, text: String, translucent: Boolean) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = if (translucent) 0.45f else 0.9f))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Text(title, fontSize = 11.sp, color = MaterialTheme.colorScheme.onTertiaryContainer.copy(alpha = 0.7f))
        Text(text, fontSize = 13.sp, color = MaterialTheme.colorScheme.onTertiaryContainer)
    }
}

/**
 * 思考过程卡片：标题栏显示耗时，点击标题展开 / 收起；展开后点“详情”打开全文弹窗（可复制）。
 */
@Composable
private fun ThinkingCard(
    thinking: String,
    durationMs: Long?,
    autoExpand: Boolean,
    translucent: Boolean,
    onPopupOpenedChange: ((Boolean) -> Unit)?
) {
    // autoExpand only sets the first value, so a later change to the thinking mode does not expand
    // or collapse a card already shown.
    var expanded by remember { mutableStateOf(autoExpand) }
    var detailOpen by remember { mutableStateOf(false) }
    // Example: durationMs 2345 gives "思考过程 · 2.3 秒" with one decimal; without a duration the title
    // is plain.
    val title = if (durationMs != null) "思考过程 · %.1f 秒".format(durationMs / 1000f) else "思考过程"
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (translucent) 0.4f else 0.7f))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = title + if (expanded) " ▾" else " ▸",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                modifier = Modifier.clickable { expanded = !expanded }
            )
            // The 详情 link exists only while the card is expanded, so the full-text dialog can be
            // opened only from the expanded state.
            if (expanded) {
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "详情",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.clickable {
                        // The opening is reported at click time, before the dialog composes.
                        detailOpen = true
                        onPopupOpenedChange?.invoke(true)
                    }
                )
            }
        }
        if (expanded) {
            // Collapsed preview of at most 8 lines; the full text is only in the dialog.
            Text(
                text = thinking,
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                maxLines = 8,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
    if (detailOpen) {
        // Closing the dialog (or the bubble leaving composition) disposes this and reports the
        // popup closed.
        DisposableEffect(Unit) { DetailPopupReset(true, onPopupOpenedChange) }
        // Dismissing only clears detailOpen; the recomposition that follows removes both the
        // dialog and the effect above.
        ThinkingDetailDialog(thinking) { detailOpen = false }
    }
}

/**
 * Full-text dialog for the thinking content. The text scrolls within 420 dp. 复制 copies it to the
 * clipboard and runs ThinkingDialogCopiedSnackbar with the dialog's own SnackbarHostState in a
 * remembered coroutine scope. 关闭 or an outside dismiss calls onDismiss.
 */
@Composable
private fun ThinkingDetailDialog(thinking: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // The host state is created inside the dialog, and its SnackbarHost sits in the dialog body
    // rather than on the screen behind it.
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("思考过程") },
        text = {
            Box {
                Text(
                    text = thinking,
                    fontSize = 13.sp,
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())
                )
                SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
            }
        },
        confirmButton = {
            TextButton(onClick = {
                copyToClipboard(context, thinking)
                scope.launch { ThinkingDialogCopiedSnackbar(snackbarHostState, context)() }
            }) { Text("复制") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } }
    )
}

/**
 * Sets a plain-text clip labelled "message", replacing whatever the primary clip held before.
 */
private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
}
