/*
 * Colors for markdown rendering. Being a data class, equal palettes share a hashCode and so share
 * one cached Markwon.
 */
package com.renveren.solme.ui.chat

internal data class MdPalette(
    val linkColor: Int,
    val codeBackground: Int,
    val codeText: Int,
    val keyword: Int,
    val string: Int,
    val comment: Int,
    val number: Int,
    val quoteBar: Int,
    val tableBorder: Int,
    val taskMarker: Int,
    val taskFill: Int,
    val taskBox: Int,
    val tableCellBg: Int,
    val tableHeaderBg: Int
)
