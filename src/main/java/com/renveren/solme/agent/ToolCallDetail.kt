/*
 * Holds one tool call's name, status and text summaries, with optional task, schedule and raw
 * payload fields that default to null.
 */
package com.renveren.solme.agent

data class ToolCallDetail(
    val toolName: String,
    val status: ToolCallStatus,
    val argumentsSummary: String,
    val resultSummary: String,
    val taskId: String? = null,
    val triggerAt: Long? = null,
    val taskName: String? = null,
    val taskMode: String? = null,
    val taskContent: String? = null,
    val scheduleValue: String? = null,
    val rawArguments: String? = null,
    val rawResult: String? = null
)
