package com.renveren.solme.agent

/**
 * Every field is nullable, and private limits use to this file.
 */
private data class SchedulerCreateExtras(
    val taskId: String?,
    val triggerAt: Long?,
    val taskName: String?,
    val taskMode: String?,
    val taskContent: String?,
    val scheduleValue: String?,
)
