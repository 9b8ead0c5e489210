/*
 * Builds and caches Markwon renderers, one per palette hash, with strikethrough, tables, task
 * lists, images, an HTML passthrough plugin, palette theme colors, a code highlighter and a link
 * handler. It also keeps an LRU cache of rendered spannables keyed by caller-chosen strings.
 * Callers get a renderer from getMarkwon, render, and may store the result with
 * putCachedSingleBlock and read it back with getCachedSingleBlock. Link taps go through openLink,
 * which shows a toast when no activity can open the link.
 */
package com.renveren.solme.ui.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.util.LruCache
import android.view.View
import android.widget.Toast
import com.renveren.solme.R
import io.noties.markwon.Markwon
import io.noties.markwon.core.CorePlugin
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin
import io.noties.markwon.ext.tables.TableSpan
import io.noties.markwon.ext.tables.TableTheme
import io.noties.markwon.ext.tasklist.TaskListPlugin
import io.noties.markwon.image.ImagesPlugin

internal object MarkdownRenderer {

    /**
     * Keyed by palette hashCode and holds at most 4 renderers, so a fifth palette evicts the least
     * recently used one.
     */
    private val markwonCache = LruCache<Int, Markwon>(4)
    // Spannable cache to avoid re-parsing markdown
    private val spannableCache = LruCache<String, Spannable>(96)

    internal fun getMarkwon(context: Context, palette: MdPalette): Markwon {
        val key = palette.hashCode()
        // Only the lookup holds the lock; on a miss, the renderer is built and stored after the
        // lock is released.
        return synchronized(this) {
            markwonCache.get(key)
        } ?: run {
            // The application context keeps the cached renderer from holding on to an activity.
            val built = Markwon.builder(context.applicationContext)
                .usePlugin(CorePlugin.create())
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(TablePlugin.create(
                    TableTheme.buildWithDefaults(context)
                        .tableBorderColor(palette.tableBorder)
                        .build()
                ))
                .usePlugin(TaskListPlugin.create(palette.taskMarker, palette.taskFill, palette.taskBox))
                .usePlugin(ImagesPlugin.create())
                .usePlugin(HtmlPassthroughPlugin())
                .usePlugin(object : AbstractMarkwonPlugin() {
                    override fun configureTheme(builder: MarkwonTheme.Builder) {
                        builder
                            .linkColor(palette.linkColor)
                            .codeTextColor(palette.codeText)
                            .codeBackgroundColor(palette.codeBackground)
                            .codeBlockTextColor(palette.codeText)
                            .codeBlockBackgroundColor(palette.codeBackground)
                            .blockQuoteColor(palette.quoteBar)
                    }
                    override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                        builder.syntaxHighlight(SimpleCodeHighlighter(palette))
                        // Every link tap in rendered text is sent to openLink.
                        builder.linkResolver { v, link -> openLink(v, link) }
                    }
                })
                .build()
            markwonCache.put(key, built)
            built
        }
    }

    internal fun getCachedSingleBlock(key: String): Spannable? = spannableCache.get(key)

    internal fun putCachedSingleBlock(key: String, value: Spannable) {
        // A result with any TableSpan is never cached, so table output is rebuilt on each render.
        if (value.getSpans(0, value.length, TableSpan::class.java).isEmpty()) {
            spannableCache.put(key, value)
        }
    }

    fun openLink(view: View, link: String) {
        // Any failure, such as no app that handles the URI, shows a short toast and is not
        // rethrown.
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (_: Exception) {
            Toast.makeText(view.context, view.context.getString(R.string.chat_link_open_failed), Toast.LENGTH_SHORT).show()
        }
    }
}
