/*
 * The three roles a Message can carry: user, assistant or system.
 */
package com.renveren.solme.data.model

enum class MessageRole {
    USER,
    ASSISTANT,
    SYSTEM
}
