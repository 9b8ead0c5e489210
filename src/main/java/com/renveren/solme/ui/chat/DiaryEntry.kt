/*
 * Immutable value for one diary entry; DiaryGroup holds lists of them.
 */
package com.renveren.solme.ui.chat

data class DiaryEntry(
    val dateKey: String,
    val dateDisplay: String,
    val time: String,
    val content: String,
    val timestamp: Long
)
