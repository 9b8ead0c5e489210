/*
 * Immutable TA record. Only id and name are required; the other fields default to empty or false,
 * and createdAt defaults to the time of construction.
 */
package com.renveren.solme.data.model

data class TA(
    val id: String,
    val name: String,
    val avatarPath: String = "",
    val groupId: String = DEFAULT_GROUP_ID,
    val workspaceFolder: String = "",
    // 关联的 API 配置 ID
    val apiConfigId: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    // 原始头像图片路径
    val avatarOriginalPath: String = "",
    // 在消息列表中隐藏
    val hiddenInMessages: Boolean = false,
    // 是否停用
    val disabled: Boolean = false
) {
    companion object {
        /**
         * Group id used when no groupId is passed.
         */
        const val DEFAULT_GROUP_ID = "default"
        const val DEFAULT_GROUP_NAME = "默认分组"
    }
}
