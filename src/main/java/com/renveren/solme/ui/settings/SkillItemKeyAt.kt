/*
 * Maps an index to the key of items[index]; an index outside items throws.
 */
package com.renveren.solme.ui.settings

internal class SkillItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<SkillDirInfo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
