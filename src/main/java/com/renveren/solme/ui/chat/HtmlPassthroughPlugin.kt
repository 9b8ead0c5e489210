/*
 * This is a Markwon plugin that outputs raw HTML found in Markdown as its literal text instead of
 * rendering it. HTML blocks are wrapped in blockStart/blockEnd so they get block spacing, while
 * inline HTML is appended in place.
 */
package com.renveren.solme.ui.chat

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.MarkwonVisitor

import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline

// Emits raw HTML blocks and inline HTML as their literal text.
class HtmlPassthroughPlugin : AbstractMarkwonPlugin() {
    override fun configureVisitor(builder: MarkwonVisitor.Builder) {
        builder
            .on(HtmlBlock::class.java, object : MarkwonVisitor.NodeVisitor<HtmlBlock> {
                override fun visit(visitor: MarkwonVisitor, node: HtmlBlock) {
                    visitor.blockStart(node)
                    // The tags themselves appear in the output: <b>hi</b> shows as those nine
                    // characters.
                    visitor.builder().append(node.literal)
                    visitor.blockEnd(node)
                }
            })
            .on(HtmlInline::class.java, object : MarkwonVisitor.NodeVisitor<HtmlInline> {
                override fun visit(visitor: MarkwonVisitor, node: HtmlInline) {
                    // There are no block markers here, so inline HTML stays on the surrounding
                    // line.
                    visitor.builder().append(node.literal)
                }
            })
    }
}
