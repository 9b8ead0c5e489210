/*
 * Shows chat message text in an Android TextView inside Compose, with text selection, a custom
 * context menu, clickable URLs and styling of bracketed passages. SelectableText builds one
 * Spannable per set of inputs: either a copy of preRendered Markdown with bracket styling added,
 * or buildLinkSpannable output from plain text. Both paths get bracket ranges from
 * collectBracketMatches or, when bit 8 of bracketStyle is set, from transformStandalone (via
 * insertStandalone for Markdown), and then call applyBracketStyle. When standalone layout is on,
 * newlines are inserted first, so the ranges index the transformed text. The ActionMode callback
 * inflates its own menu and selects all text when the mode starts. While the mode is active, it
 * polls the menu on the main looper to swap out items the system adds, and onDestroyActionMode
 * stops the polling.
 */
package com.renveren.solme.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.viewinterop.AndroidView

import com.renveren.solme.R
import com.renveren.solme.ui.settings.ChatSettingsManager
import com.renveren.solme.ui.theme.LocalSolmeColors

/**
 * Regex matching http/https URLs terminating at common CJK punctuation.
 * Used by [buildLinkSpannable] to detect URLs for [LinkMovementMethod] interception.
 */
val URL_REGEX = Regex("https?://[^\\s<>\"'`，。！？；：、）】》]+")

/**
 * 非气泡消息文本组件。
 *
 * 特性：
 * - 文本可选中，弹出选择句柄
 * - 上下文操作菜单：全选 / 复制 / 收藏 / 引用 / 撤回（替换系统选择菜单）
 * - 链接识别：http/https URL 带下划线并可点击打开
 *
 * @param text 要显示的文本
 * @param textColor 文字颜色
 * @param fontSize 字体大小
 * @param lineHeight 行高
 * @param isUser 消息是否属于当前用户（决定链接颜色与选中高亮色）
 * @param onFavorite 收藏回调
 * @param onQuote 引用回调
 * @param onRecall 撤回回调（null 则隐藏撤回选项）
 * @param bracketStyle 括号样式位标记，见 [buildLinkSpannable]
 * @param bracketPairs 括号配对字符串，见 [parseBracketPairs]
 * @param preRendered 已渲染的 Markdown 内容；非 null 时通过 Markwon 设置（括号样式加在其副本上），不再构建链接文本
 */
@Composable
fun SelectableText(
    text: String,
    textColor: androidx.compose.ui.graphics.Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    isUser: Boolean = false,
    onFavorite: () -> Unit,
    onQuote: () -> Unit,
    onRecall: (() -> Unit)? = null,
    bracketStyle: Int = 0,
    bracketPairs: String = "",
    preRendered: Spannable? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The menu callback is built once by the factory, so it reads the latest callbacks.
    val latestOnFavorite by rememberUpdatedState(onFavorite)
    val latestOnQuote by rememberUpdatedState(onQuote)
    val latestOnRecall by rememberUpdatedState(onRecall)
    val textColorArgb = textColor.toArgb()
    val aiLinkColorArgb = LocalSolmeColors.current.accentBlue.toArgb()
    // palette is non-null only when preRendered is given, and it is the flag that picks the
    // Markwon path in both factory and update.
    val palette = rememberMarkdownConfig().takeIf { preRendered != null }
    // Link spans are built only for plain text. A preRendered spannable (possibly cached) is
    // copied, and bracket styling (standalone blocks included) is applied to the copy, matched on
    // the rendered text.
    val spannable = remember(preRendered, text, isUser, bracketStyle, bracketPairs, aiLinkColorArgb) {
        preRendered?.let {
            SpannableStringBuilder(it).apply {
                // Bit 8 (1 shl 3) selects standalone layout, which changes the copied text, so its
                // ranges come back from insertStandalone rather than from matching the original
                // string.
                val ranges = if (bracketStyle and (1 shl 3) != 0) insertStandalone(this, bracketPairs) else collectBracketMatches(toString(), bracketPairs)
                applyBracketStyle(this, ranges, bracketStyle, textColorArgb)
            }
        }
            ?: buildLinkSpannable(text, isUser, bracketStyle, bracketPairs, textColorArgb, aiLinkColorArgb)
    }

    AndroidView(
        factory = { ctx: Context ->
            val view = TextView(ctx)
            view.setTextIsSelectable(true)
            view.movementMethod = LinkMovementMethod.getInstance()
            view.linksClickable = true
            if (palette != null) {
                // The parsed spannable is handed to Markwon's setParsedMarkdown rather than
                // assigned directly.
                MarkdownRenderer.getMarkwon(ctx, palette).setParsedMarkdown(view, spannable)
            } else {
                view.text = spannable
            }
            view.setTextColor(textColorArgb)
            view.textSize = fontSize.value
            view.setLineSpacing(lineHeight.value - fontSize.value, 1.0f)
            if (isUser) {
                // Only user messages get the translucent white selection highlight; other messages
                // keep the view's default.
                view.highlightColor = Color.argb(80, 255, 255, 255)
            }
            val ourIds = setOf(
                R.id.action_select_all,
                R.id.action_copy,
                R.id.action_favorite,
                R.id.action_quote,
                R.id.action_recall
            )
            val handler = Handler(Looper.getMainLooper())
            view.customSelectionActionModeCallback = object : ActionMode.Callback {
                // active gates the polling runnable, so a run still queued after
                // onDestroyActionMode does nothing and does not repost.
                private var active = false
                private var currentMenu: Menu? = null
                // Start of the current action mode, used to switch the polling interval after two
                // seconds.
                private var startTime = 0L

                // Whenever the menu holds items other than ours, replace it with our menu again.
                // Polls quickly during the first two seconds, then more slowly.
                private val filterRunnable = object : Runnable {
                    override fun run() {
                        if (active) {
                            val menu = currentMenu
                            // A single foreign item is enough to clear the whole menu and inflate
                            // ours again.
                            if (menu != null && (0 until menu.size()).any { menu.getItem(it).itemId !in ourIds }) {
                                menu.clear()
                                MenuInflater(context).inflate(R.menu.message_context_menu, menu)
                                // Same rule as onCreateActionMode: with no recall callback, the
                                // recall entry must not reappear after re-inflation.
                                if (latestOnRecall == null) {
                                    menu.removeItem(R.id.action_recall)
                                }
                            }
                            val delay = if (System.currentTimeMillis() - startTime < 2000L) 16L else 200L
                            handler.postDelayed(this, delay)
                        }
                    }
                }

                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    active = true
                    startTime = System.currentTimeMillis()
                    currentMenu = menu
                    MenuInflater(context).inflate(R.menu.message_context_menu, menu)
                    if (latestOnRecall == null) {
                        menu.removeItem(R.id.action_recall)
                    }
                    // Posted so it runs after the current event handling, which makes the whole
                    // text selected when the menu appears, whatever range the long press chose.
                    view.post {
                        (view.text as? Spannable)?.let { Selection.setSelection(it, 0, it.length) }
                    }
                    handler.post(filterRunnable)
                    return true
                }

                override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
                    // The framework may pass the menu again on prepare, so the poller always
                    // checks the latest instance.
                    currentMenu = menu
                    return true
                }

                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.action_select_all -> {
                            (view.text as? Spannable)?.let { Selection.setSelection(it, 0, it.length) }
                            return true
                        }
                        R.id.action_copy -> {
                            // selectionStart and selectionEnd are -1 with no selection; coercing
                            // to 0 makes start == end, so the whole text is copied.
                            val start = view.selectionStart.coerceAtLeast(0)
                            val end = view.selectionEnd.coerceAtLeast(0)
                            var copied = view.text.toString()
                            if (start != end) {
                                // Bounds are capped at the text length. For example, selection
                                // 3..7 on "hello world" copies "lo w".
                                copied = copied.substring(start.coerceAtMost(copied.length), end.coerceAtMost(copied.length))
                            }
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("message", copied))
                            // Each handled action closes the mode, which triggers
                            // onDestroyActionMode and stops the poller.
                            mode.finish()
                            return true
                        }
                        R.id.action_favorite -> {
                            latestOnFavorite()
                            mode.finish()
                            return true
                        }
                        R.id.action_quote -> {
                            latestOnQuote()
                            mode.finish()
                            return true
                        }
                        R.id.action_recall -> {
                            latestOnRecall?.invoke()
                            mode.finish()
                            return true
                        }
                    }
                    // Ids outside this menu are reported as not handled.
                    return false
                }

                override fun onDestroyActionMode(mode: ActionMode) {
                    active = false
                    // Removes any queued poll so the runnable does not outlive the mode.
                    handler.removeCallbacks(filterRunnable)
                    currentMenu = null
                }
            }
            view
        },
        modifier = modifier,
        update = { tv: TextView ->
            if (tv.text.toString() != spannable.toString()) {
                // Text is reassigned only when its characters differ. A new spannable with the
                // same characters but different spans is not reapplied, while color, size and
                // spacing are refreshed every time.
                if (palette != null) {
                    MarkdownRenderer.getMarkwon(tv.context, palette).setParsedMarkdown(tv, spannable)
                } else {
                    tv.text = spannable
                }
            }
            tv.setTextColor(textColorArgb)
            tv.textSize = fontSize.value
            tv.setLineSpacing(lineHeight.value - fontSize.value, 1.0f)
            if (isUser) {
                tv.highlightColor = Color.argb(80, 255, 255, 255)
            }
        }
    )
}

/**
 * 从括号配对字符串中解析（开括号，闭括号）配对列表。
 * 配对字符串为开闭符号交替拼接的字符串，如 "()（）【】[]「」"。
 * 短于 2 字符的末尾碎片丢弃。
 */
fun parseBracketPairs(pairs: String): List<Pair<String, String>> {
    // Filter whitespace, then take consecutive 2-char chunks → (open, close) pairs.
    // Trailing fragments shorter than 2 are silently discarded.
    return pairs.filter { !it.isWhitespace() }
        .chunked(2)
        .filter { it.length == 2 }
        .map { it[0].toString() to it[1].toString() }
}

/**
 * 收集文本中所有括号对的匹配范围（可跨越多行），
 * 按括号对依次返回所有匹配的范围列表。
 */
fun collectBracketMatches(text: String, bracketPairs: String): List<IntRange> {
    val parsed = parseBracketPairs(bracketPairs)
    // With no valid pair or empty text there is nothing to match. For example, pairs "(" alone
    // parse to an empty list.
    if (parsed.isEmpty() || text.isEmpty()) return emptyList()
    val results = mutableListOf<IntRange>()

    for ((openB, closeB) in parsed) {
        // Brackets are escaped so "(" or "[" match literally. DOT_MATCHES_ALL lets a block span
        // line breaks, and the lazy ".*?" pairs each opener with the nearest following closer.
        val pattern = Regex(Regex.escape(openB) + ".*?" + Regex.escape(closeB), setOf(RegexOption.DOT_MATCHES_ALL))
        // Results are grouped by pair, not by position, and ranges from different pairs may
        // overlap. For "a(b)c【d】" with "()【】" this gives 1..3 then 5..7.
        pattern.findAll(text).forEach { results.add(it.range) }
    }
    // Ranges are inclusive, so callers use last + 1 as the exclusive end.
    return results
}

/**
 * 在每个括号块前后插入换行，使其单独成行。
 * 返回（转换后的文本，块范围列表）。
 */
fun transformStandalone(text: String, bracketPairs: String): Pair<String, List<IntRange>> {
    val matches = collectBracketMatches(text, bracketPairs)
    if (matches.isEmpty()) return text to emptyList()
    val sb = StringBuilder()
    val ranges = mutableListOf<IntRange>()
    var lastEnd = 0
    // Sorting by start lets one left-to-right pass copy gaps and blocks in order.
    for (m in matches.sortedBy { it.first }) {
        // A block nested in or overlapping an already emitted block is part of it.
        if (m.first < lastEnd) continue
        sb.append(text, lastEnd, m.first)
        // A newline goes before the block only if output already exists and does not end in one,
        // so a block at the very start gets no leading newline.
        if (sb.isNotEmpty() && sb.last() != '\n') sb.append('\n')
        val start = sb.length
        sb.append(text, m.first, m.last + 1)
        // The range is recorded in output coordinates. For "ab(c)d", the output so far is "ab\n",
        // so the block lands at 3..5.
        ranges.add(start until sb.length)
        val after = text.getOrNull(m.last + 1)
        // A newline is added after the block unless the text already continues with one or ends
        // there. "ab(c)d" becomes "ab\n(c)\nd".
        if (after != '\n' && after != null) sb.append('\n')
        lastEnd = m.last + 1
    }
    // Copies whatever follows the last block unchanged.
    sb.append(text, lastEnd, text.length)
    return sb.toString() to ranges
}

/**
 * 在已渲染的 Spannable 上就地插入 [transformStandalone] 的换行，保留原有样式，返回块范围。
 */
fun insertStandalone(spannable: SpannableStringBuilder, bracketPairs: String): List<IntRange> {
    val (transformed, ranges) = transformStandalone(spannable.toString(), bracketPairs)
    // transformStandalone only inserts newlines, each where the input has another character, so
    // the first mismatch from the left is always the next inserted newline.
    transformed.forEachIndexed { i, c -> if (spannable[i] != c) spannable.insert(i, "\n") }
    return ranges
}

/**
 * 应用括号样式属性（斜体 / 半透明色 / 缩字号）到 Spannable 上。
 */
fun applyBracketStyle(spannable: android.text.Spannable, bracketRanges: List<IntRange>, bracketStyle: Int, textColorArgb: Int) {
    // Zero or negative flags, or no ranges, leave the spannable untouched. A value of 8 alone
    // passes this check but sets no spans.
    if (bracketStyle <= 0 || bracketRanges.isEmpty()) return
    val m = ChatSettingsManager
    val italicOn = bracketStyle and 1 != 0
    val colorOn = bracketStyle and 2 != 0
    val sizeOn = bracketStyle and 4 != 0

    // Only alpha is scaled. An opaque color with alpha 255 becomes 153, keeping its RGB.
    val translucentColor = Color.argb(
        (Color.alpha(textColorArgb) * BRACKET_TRANSLUCENT_ALPHA).toInt(),
        Color.red(textColorArgb), Color.green(textColorArgb),
        Color.blue(textColorArgb)
    )

    for (range in bracketRanges) {
        // IntRange is inclusive, while setSpan takes an exclusive end, hence last + 1.
        val start = range.first; val end = range.last + 1
        if (italicOn) spannable.setSpan(StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (colorOn) spannable.setSpan(ForegroundColorSpan(translucentColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        if (sizeOn) spannable.setSpan(RelativeSizeSpan(BRACKET_SMALL_SIZE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/**
 * Build a [Spannable] from [text], replacing URLs with clickable spans
 * styled by [isUser] (yellow for user, [aiLinkColorArgb] for AI messages).
 *
 * @param bracketStyle Bit flags: 1=italic, 2=translucent color, 4=small, 8=standalone blocks. 0 disables bracket styling.
 * @param bracketPairs Pair-string of matching open/close chars, e.g. "()[]{}".
 * @param aiLinkColorArgb Link color for non-user messages.
 */
fun buildLinkSpannable(text: String, isUser: Boolean, bracketStyle: Int = 0, bracketPairs: String = "", textColorArgb: Int = Color.BLACK, aiLinkColorArgb: Int): Spannable {
    // Empty input returns at once, skipping all regex work.
    if (text.isEmpty()) return SpannableString(text)
    var display = text
    var bracketRanges: List<IntRange> = emptyList()
    // Bit 8 rewrites the text with newlines around blocks. Otherwise ranges are matched on the
    // text as given.
    if (bracketStyle and (1 shl 3) != 0) {
        val (transformed, ranges) = transformStandalone(text, bracketPairs)
        display = transformed; bracketRanges = ranges
    } else {
        bracketRanges = collectBracketMatches(text, bracketPairs)
    }
    // Links are searched in display, so their spans line up with any newlines inserted for
    // standalone blocks.
    val spannable = SpannableString(display)
    val linkColor = if (isUser) Color.YELLOW else aiLinkColorArgb
    for (match in URL_REGEX.findAll(display)) {
        val start = match.range.first
        // match.range is inclusive, so the span end is last + 1.
        val end = match.range.last + 1
        val url = match.value
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // url is captured per match, so each span opens its own link.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                try {
                    widget.context.startActivity(intent)
                } catch (_: Exception) {
                    val msg = widget.context.getString(R.string.chat_link_open_failed)
                    Toast.makeText(widget.context, msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Three spans share each URL range: click handling, underline and link color.
        spannable.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(ForegroundColorSpan(linkColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    // Bracket styles are set after the link spans, on the same spannable, so a URL inside brackets
    // gets both sets of spans.
    applyBracketStyle(spannable, bracketRanges, bracketStyle, textColorArgb)
    return spannable
}

/**
 * Bracket text keeps 60% of the text color's alpha when the translucent flag is set.
 */
private const val BRACKET_TRANSLUCENT_ALPHA = 0.6f
/**
 * Bracket text is drawn at 85% of the normal size when the small flag is set.
 */
private const val BRACKET_SMALL_SIZE = 0.85f
