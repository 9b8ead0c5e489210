/*
 * Immutable tag group record whose sortOrder defaults to zero.
 */
package com.renveren.solme.data.model

data class TagGroup(
    val id: String,
    val name: String,
    val sortOrder: Int = 0
)
