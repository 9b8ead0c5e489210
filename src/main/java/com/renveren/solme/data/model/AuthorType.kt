/*
 * Marks who performed a circle action, either the user or TA, as in CircleEvent.actorType.
 */
package com.renveren.solme.data.model

enum class AuthorType {
    USER,
    TA
}
