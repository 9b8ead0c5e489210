/*
 * Immutable record of one scheduled task; status defaults to WAITING and completedAt stays null
 * until set.
 */
package com.renveren.solme.agent.tools

data class ScheduledTask(
    val id: String,
    val workName: String,
    val conversationId: String,
    val name: String,
    val taskMode: TaskMode,
    val content: String,
    val delaySeconds: Long,
    val triggerAt: Long,
    val createdAt: Long,
    val status: TaskStatus = TaskStatus.WAITING,
    val completedAt: Long? = null
)
