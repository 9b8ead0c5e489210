package com.renveren.solme.ui.chat

/**
 * Pairs a background key with its image and label resource ids.
 */
internal data class TaBuiltinBg(val key: String, val resId: Int, val labelResId: Int)
