/*
 * Value type pairing the ints a and b with an alpha and a hue.
 */
package com.renveren.solme.ui.starmap

data class StarLink(
    val a: Int, val b: Int,
    val alpha: Float, val hue: Float
)
