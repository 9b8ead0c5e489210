/*
 * Adapts a per-task content-type function to the index-based callback a lazy list invokes, by
 * looking up items[index].
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.tools.ScheduledTask

class SchedulerManagerContentType(
    private val contentType: Function1<ScheduledTask, Any?>,
    private val items: List<ScheduledTask>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
