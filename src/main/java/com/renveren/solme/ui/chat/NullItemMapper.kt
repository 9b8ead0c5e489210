/*
 * Function that ignores its item and always returns null.
 */
package com.renveren.solme.ui.chat

internal object NullItemMapper : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
