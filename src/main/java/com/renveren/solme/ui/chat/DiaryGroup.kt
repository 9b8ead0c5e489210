/*
 * Immutable value pairing a date key and its display with DiaryEntry items and a preview.
 */
package com.renveren.solme.ui.chat

data class DiaryGroup(
    val dateKey: String,
    val dateDisplay: String,
    val entries: List<DiaryEntry>,
    val preview: String
)
