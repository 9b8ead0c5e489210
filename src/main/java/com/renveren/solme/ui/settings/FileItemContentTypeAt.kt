/*
 * Turns a per-item content-type function into an index-based one by passing items[index]; an index
 * outside items throws.
 */
package com.renveren.solme.ui.settings

import java.io.File

internal class FileItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<File>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
