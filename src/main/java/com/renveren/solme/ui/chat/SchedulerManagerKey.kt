/*
 * Turns a per-task key function into the index-based key callback of a lazy list; an index outside
 * items throws.
 */
package com.renveren.solme.ui.chat

import com.renveren.solme.agent.tools.ScheduledTask

class SchedulerManagerKey(
    private val key: Function1<ScheduledTask, Any>, 
    private val items: List<ScheduledTask>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
