package com.renveren.solme.ui.chat

import android.content.Context

import com.renveren.solme.data.local.DataStore
import com.renveren.solme.data.model.Message
import com.renveren.solme.data.model.MessageRole

/**
 * 引用消息的存储格式（也是发给模型的文本）：首行为引用，其后是回复正文。
 *
 *     > 引用 小明 #42：被引用的内容
 *     回复正文
 *
 * "#数字" 是被引用消息的 id，get_message_context 工具据此查看上下文。
 */
private val QUOTE_REGEX = Regex("^> 引用 (.*?)(?: #(\\d+))?：(.*)\\n([\\s\\S]*)$")

/** 引用内容最多保留的字符数（换行折成空格）。 */
private const val QUOTE_MAX_LENGTH = 100

/** 被引用消息的作者：用户消息用用户名，TA 消息用会话名。 */
internal fun quoteAuthor(context: Context, quote: Message): String =
    if (quote.role == MessageRole.USER) {
        DataStore.getEffectiveUserName(context)
    } else {
        DataStore.getConversationById(context, quote.conversationId)?.title.orEmpty()
    }

/** 引用内容的一行摘要：去掉被引用消息自身的引用行，换行折成空格。 */
internal fun quoteSnippet(quote: Message): String {
    val body = parseQuote(quote.content)?.replyContent ?: quote.content
    return body.replace('\n', ' ').trim().take(QUOTE_MAX_LENGTH)
}

fun buildQuotedContent(context: Context, quote: Message, reply: String): String {
    val idPart = quote.id.takeIf { it.toLongOrNull() != null }?.let { " #$it" } ?: ""
    return "> 引用 ${quoteAuthor(context, quote)}$idPart：${quoteSnippet(quote)}\n$reply"
}

/** 解析引用格式；不是引用消息时返回 null。 */
fun parseQuote(content: String): ParsedQuote? {
    val match = QUOTE_REGEX.find(content) ?: return null
    val (author, id, quoted, reply) = match.destructured
    return ParsedQuote(author, quoted, reply, id.ifEmpty { null })
}
