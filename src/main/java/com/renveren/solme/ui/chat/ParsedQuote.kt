/*
 * A reply split into quoted author, quoted text, reply text and an optional message id.
 */
package com.renveren.solme.ui.chat

data class ParsedQuote(
    val author: String,
    val quotedContent: String,
    val replyContent: String,
    val messageId: String?
)
