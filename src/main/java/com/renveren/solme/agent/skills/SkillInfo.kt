package com.renveren.solme.agent.skills

/**
 * Skill 元信息（数据类）— 每个 Skill 的描述（"我是谁 + 干什么"）。
 * @property name 唯一标识符
 * @property displayName 显示名
 * @property description 功能描述
 * @property version 版本号
 * @property enabledByDefault 默认是否启用
 * @property tools 该 Skill 内包含的全部 Tool 名称列表
 */
data class SkillInfo(
    val name: String,
    val displayName: String,
    val description: String,
    val version: String = "1.0.0",
    val enabledByDefault: Boolean = false,
    val tools: List<String> = emptyList()
)
