/*
 * A rendered markdown block: either styled text, or a table with an optional header, body rows and
 * column widths in pixels.
 */
package com.renveren.solme.ui.chat

import android.text.Spannable

sealed class MdBlock {
    class Text(val spannable: Spannable) : MdBlock()
    class Table(
        val headerCells: List<Spannable>?,
        val bodyRows: List<List<Spannable>>,
        val columnWidthsPx: List<Int>
    ) : MdBlock()
}
