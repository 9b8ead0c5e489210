package com.renveren.solme.ui.profile

import com.renveren.solme.R

/**
 * Module-internal; as a data class, equality compares key, resId and labelResId together.
 */
internal data class BuiltinBackground(
    val key: String,
    val resId: Int,
    val labelResId: Int,
)

/** 账户页可选的内置背景，存为 "builtin:<key>"。 */
internal val BUILTIN_BACKGROUNDS = listOf(
    BuiltinBackground("bg_star", R.drawable.bg_star, R.string.profile_bg_star),
    BuiltinBackground("bg_aurora", R.drawable.bg_aurora, R.string.profile_bg_aurora),
    BuiltinBackground("bg_sunset", R.drawable.bg_sunset, R.string.profile_bg_sunset),
    BuiltinBackground("bg_morandi", R.drawable.bg_morandi, R.string.profile_bg_morandi),
)
