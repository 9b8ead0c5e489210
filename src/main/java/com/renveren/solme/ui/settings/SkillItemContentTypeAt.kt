/*
 * Turns a per-item content-type function into an index-based one by passing items[index]; an index
 * outside items throws.
 */
package com.renveren.solme.ui.settings

internal class SkillItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<SkillDirInfo>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
