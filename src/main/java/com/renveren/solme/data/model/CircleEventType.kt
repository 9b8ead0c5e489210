/*
 * Kinds of moment activity a CircleEvent can record: posts, comments, likes and replies.
 */
package com.renveren.solme.data.model

enum class CircleEventType {
    MOMENT_POSTED,
    COMMENT_POSTED,
    LIKE_GIVEN,
    COMMENT_REPLIED
}
