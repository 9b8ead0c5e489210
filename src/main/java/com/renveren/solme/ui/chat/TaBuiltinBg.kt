/*
 * Lists the built-in background choices. Each pairs the key stored after "builtin:" with its
 * drawable and label string; "bg_star" is also the default that TaBackgroundStore.get returns.
 */
package com.renveren.solme.ui.chat

internal data class TaBuiltinBg(val key: String, val resId: Int, val labelResId: Int)

/** TA 主页可选的内置背景（与账户页同一组图和名字），存为 "builtin:<key>"。 */
internal val TA_BUILTIN_BGS = listOf(
    TaBuiltinBg("bg_star", com.renveren.solme.R.drawable.bg_star, com.renveren.solme.R.string.profile_bg_star),
    TaBuiltinBg("bg_aurora", com.renveren.solme.R.drawable.bg_aurora, com.renveren.solme.R.string.profile_bg_aurora),
    TaBuiltinBg("bg_sunset", com.renveren.solme.R.drawable.bg_sunset, com.renveren.solme.R.string.profile_bg_sunset),
    TaBuiltinBg("bg_morandi", com.renveren.solme.R.drawable.bg_morandi, com.renveren.solme.R.string.profile_bg_morandi),
)
