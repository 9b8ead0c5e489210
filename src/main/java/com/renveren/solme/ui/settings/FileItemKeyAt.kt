/*
 * Maps an index to the key of items[index]; an index outside items throws.
 */
package com.renveren.solme.ui.settings

import java.io.File

internal class FileItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<File>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
