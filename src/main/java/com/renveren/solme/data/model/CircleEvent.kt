/*
 * Records one action on a moment, carrying a copy of the moment's text and the actor's name;
 * timestamp defaults to creation time in epoch milliseconds.
 */
package com.renveren.solme.data.model

data class CircleEvent(
    val type: CircleEventType,
    val momentId: String,
    val momentContent: String,
    val actorId: String,
    val actorName: String,
    val actorType: AuthorType,
    val interactionContent: String = "",
    val timestamp: Long = System.currentTimeMillis()
)
