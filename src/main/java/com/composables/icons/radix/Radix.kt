package com.composables.icons.radix

/** The receiver of the Radix icon properties in this package (Radix.Accessibility, …). */
object Radix
