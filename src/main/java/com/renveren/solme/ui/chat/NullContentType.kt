/*
 * Single-argument function object that ignores its input and always returns null.
 */
package com.renveren.solme.ui.chat

import kotlin.jvm.internal.Lambda

object NullContentType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override operator fun invoke(it: Any?): Nothing? {
        return null
    }
}
