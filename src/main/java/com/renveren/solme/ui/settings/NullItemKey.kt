/*
 * Key function that ignores its argument and always returns null.
 */
package com.renveren.solme.ui.settings

object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
