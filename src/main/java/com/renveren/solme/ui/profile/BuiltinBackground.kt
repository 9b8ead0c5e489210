package com.renveren.solme.ui.profile

/**
 * File-private; as a data class, equality compares key, resId and labelResId together.
 */
private data class BuiltinBackground(
    val key: String,
    val resId: Int,
    val labelResId: Int,
)
