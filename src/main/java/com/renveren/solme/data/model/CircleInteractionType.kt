/*
 * Enumerates the three kinds of interaction a CircleInteraction can record.
 */
package com.renveren.solme.data.model

enum class CircleInteractionType {
    LIKE,
    COMMENT,
    REPLY
}
