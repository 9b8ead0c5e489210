/*
 * Defines fixed colour values: three standalone colours and two SolmeColors sets, one light and
 * one dark. Each set fills the same sixteen roles, so code reading a role gets the matching value
 * for whichever set is supplied.
 */
package com.renveren.solme.ui.theme

import androidx.compose.ui.graphics.Color

val purple40 = Color(0xFF6650A4)
val purpleGrey40 = Color(0xFF625B71)
val pink40 = Color(0xFF7D5260)

/** The app's own colours beside the Material scheme, provided as LocalSolmeColors by SolmeTheme. */
data class SolmeColors(
    val pageBg: Color,
    val cardBg: Color,
    val windowBg: Color,
    val navBarBg: Color,
    val accentBlue: Color,
    val ink: Color,
    val inkSoft: Color,
    val muted: Color,
    val paperBg: Color,
    val paperCardBg: Color,
    val paperText: Color,
    val paperSubText: Color,
    val paperMuted: Color,
    val paperFaint: Color,
    val paperAccent: Color,
    val paperDeep: Color
)

/**
 * Every value is 0xAARRGGBB with alpha FF, so all colours here are opaque; the light set pairs
 * near-white backgrounds with dark ink and dark paper text.
 */
val solmeColorsLight = SolmeColors(
    pageBg = Color(0xFFF7F7F7),
    cardBg = Color(0xFFFFFFFF),
    windowBg = Color(0xFFFFFBFE),
    navBarBg = Color(0xFFF7F7F7),
    accentBlue = Color(0xFF2F6FD0),
    ink = Color(0xFF1C1B1F),
    inkSoft = Color(0xFF49454F),
    muted = Color(0xFF8A8A8E),
    paperBg = Color(0xFFFAF6EE),
    paperCardBg = Color(0xFFFFFCF5),
    paperText = Color(0xFF3B3227),
    paperSubText = Color(0xFF6B5E4E),
    paperMuted = Color(0xFF9A8C7A),
    paperFaint = Color(0xFFE8DFD0),
    paperAccent = Color(0xFFB5763A),
    paperDeep = Color(0xFF5A4632)
)

/**
 * The dark set reverses that with dark backgrounds and light ink and paper text, and paperMuted
 * has the same value in both sets.
 */
val solmeColorsDark = SolmeColors(
    pageBg = Color(0xFF111318),
    cardBg = Color(0xFF1E2126),
    windowBg = Color(0xFF111318),
    navBarBg = Color(0xFF16191F),
    accentBlue = Color(0xFF6FA6F0),
    ink = Color(0xFFE4E7EC),
    inkSoft = Color(0xFFAAB2BD),
    muted = Color(0xFF80868F),
    paperBg = Color(0xFF1F1B16),
    paperCardBg = Color(0xFF29241D),
    paperText = Color(0xFFEDE3D2),
    paperSubText = Color(0xFFC9BBA5),
    paperMuted = Color(0xFF9A8C7A),
    paperFaint = Color(0xFF3A3228),
    paperAccent = Color(0xFFE0A463),
    paperDeep = Color(0xFFF3E6D0)
)
