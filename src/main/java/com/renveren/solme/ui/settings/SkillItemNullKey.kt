/*
 * A function that ignores its argument and returns null for every input.
 */
package com.renveren.solme.ui.settings

internal object SkillItemNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
