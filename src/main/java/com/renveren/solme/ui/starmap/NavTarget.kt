/*
 * Value type pairing a start index with target Y rotation, X rotation and zoom.
 */
package com.renveren.solme.ui.starmap

data class NavTarget(
    val startIndex: Int,
    val targetRotY: Float,
    val targetRotX: Float,
    val targetZoom: Float
)
