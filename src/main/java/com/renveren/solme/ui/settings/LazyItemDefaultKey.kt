/*
 * Key function that yields null for every item it receives.
 */
package com.renveren.solme.ui.settings

object LazyItemDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
