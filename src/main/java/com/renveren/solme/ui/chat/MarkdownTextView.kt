/*
 * Builds a Markdown colour palette from the current theme and uses it to render read-only Markdown
 * into a classic TextView hosted in Compose. rememberMarkdownConfig rebuilds the palette only when
 * the app colours, the Material scheme or the dark flag change. MarkdownTextView passes the
 * palette to MarkdownRenderer.getMarkwon each time the view updates, then sets text colour, size
 * and line spacing after the Markdown.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.widget.TextView

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.viewinterop.AndroidView

import com.renveren.solme.ui.theme.LocalIsDarkTheme
import com.renveren.solme.ui.theme.LocalSolmeColors

/**
 * Markdown 渲染的颜色配置，随主题（深/浅色）变化。
 * 同一组颜色得到相等的 MdPalette，从而复用 MarkdownRenderer 缓存的 Markwon 实例。
 */
@Composable
internal fun rememberMarkdownConfig(): MdPalette {
    val solme = LocalSolmeColors.current
    val scheme = MaterialTheme.colorScheme
    // The dark flag chooses between the paired fixed colours below; every other entry comes from
    // the app colours or the Material scheme.
    val dark = LocalIsDarkTheme.current
    // The keys cover every input read inside, so switching theme yields a new palette while
    // ordinary recompositions reuse the same instance.
    return remember(solme, scheme, dark) {
        MdPalette(
            linkColor = solme.accentBlue.toArgb(),
            codeBackground = (if (dark) Color(0xFF2A2D33) else Color(0xFFF1F1F3)).toArgb(),
            codeText = scheme.onSurface.toArgb(),
            keyword = (if (dark) Color(0xFFCC99FF) else Color(0xFF8E24AA)).toArgb(),
            string = (if (dark) Color(0xFF9CD67C) else Color(0xFF2E7D32)).toArgb(),
            comment = solme.muted.toArgb(),
            number = (if (dark) Color(0xFFF0B76A) else Color(0xFFC2571A)).toArgb(),
            quoteBar = solme.muted.copy(alpha = 0.6f).toArgb(),
            tableBorder = solme.muted.copy(alpha = 0.4f).toArgb(),
            taskMarker = solme.accentBlue.toArgb(),
            taskFill = solme.accentBlue.toArgb(),
            taskBox = solme.muted.toArgb(),
            tableCellBg = scheme.surface.toArgb(),
            tableHeaderBg = scheme.surfaceVariant.toArgb()
        )
    }
}

/**
 * 只读的 Markdown 文本（公告、更新日志等）：TextView + Markwon，链接可点击，不提供消息操作菜单。
 */
@Composable
fun MarkdownTextView(
    markdown: String,
    textColor: Color,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier
) {
    val palette = rememberMarkdownConfig()
    val textColorArgb = textColor.toArgb()
    // The factory only creates the view and attaches LinkMovementMethod so link spans respond to
    // taps, and update sets all the content. Line spacing adds the sp gap between line height and
    // font size: 16 sp text with a 24 sp line height adds 8 sp, which is 16 px at density 2 with
    // font scale 1.
    AndroidView(
        factory = { ctx: Context ->
            val view = TextView(ctx)
            view.movementMethod = LinkMovementMethod.getInstance()
            view
        },
        modifier = modifier,
        update = { tv: TextView ->
            MarkdownRenderer.getMarkwon(tv.context, palette).setMarkdown(tv, markdown)
            tv.setTextColor(textColorArgb)
            tv.textSize = fontSize.value
            tv.setLineSpacing(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP,
                    lineHeight.value - fontSize.value,
                    tv.resources.displayMetrics
                ),
                1.0f
            )
        }
    )
}
