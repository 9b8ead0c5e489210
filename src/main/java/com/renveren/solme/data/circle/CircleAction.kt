/*
 * Lists the kinds of circle interaction, including NONE.
 */
package com.renveren.solme.data.circle

/**
 * 朋友圈互动类型
 */
enum class CircleAction {
    POST_MOMENT,
    COMMENT,
    REPLY,
    LIKE,
    NONE
}
