/*
 * A shared do-nothing callback for slots that require a () -> Unit.
 */
package com.renveren.solme.ui.circle

/**
 * CircleScreen 中的空操作 lambda。
 */
internal object CircleScreenNoopAction : () -> Unit {
    override fun invoke() = noop()

    fun noop() {}
}
