/*
 * Summarises one category's tool calls with counts and per-call details.
 */
package com.renveren.solme.agent

data class ToolCallStat(
    val category: ToolCategory,
    val turns: Int,
    val successCount: Int,
    val failedCount: Int,
    val details: List<ToolCallDetail>,
)
