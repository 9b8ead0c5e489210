/*
 * Defines the proactive-message time slots and resolves their display text at runtime. Each
 * TimeSlot pairs an hour window with a trigger chance and an interval range. The companion's
 * DEFAULT_SLOTS cover the day from hour 0 to 24 without gaps. nameRes and behaviorRes map known
 * slot ids to string resources. behaviorText uses that resource before the stored behavior, so
 * built-in slots follow the device language and other ids fall back to the stored field.
 */
package com.renveren.solme.data.model

import android.content.Context
import com.renveren.solme.R

/**
 * 主动消息时间段配置。每个时间段是一个独立的触发点：
 * - 窗口 [startHour, endHour)
 * - 触发概率 [triggerChance]
 * - 间隔范围 [minIntervalMin, maxIntervalMin]（分钟）
 *
 * Behavior 字段采用运行期 resolve 模式：内置时段（id 命中 [behaviorRes]）读 string 资源
 * 实时渲染，跟随系统语言；其他时段读 [behavior] 字段。
 */
data class TimeSlot(
    val id: String,
    val name: String,
    val startHour: Int,   // 0..23
    val endHour: Int,     // 1..24 (24 = 到午夜)
    val enabled: Boolean,
    val triggerChance: Float, // 0.0..1.0
    val minIntervalMin: Int,
    val maxIntervalMin: Int,
    val behavior: String? = ""
) {
    /**
     * Turns a null behavior, which the nullable type allows, into an empty string, so callers
     * always get a String.
     */
    fun behaviorOrEmpty(): String = behavior.orEmpty()

    /**
     * 返回当前 behavior 文本，按当前 Context 的语言环境解析资源。
     * 内置 slot 跟随系统语言，自定义 slot 用 [behavior] 字段。
     */
    fun behaviorText(context: Context): String {
        // The resource lookup runs first, so for a built-in id such as "morning" any edited
        // behavior field is ignored and the localized resource text is returned.
        behaviorRes(id)?.let { return context.getString(it) }
        // Reached for ids missing from behaviorRes, including "sleep", "task", "test" and custom
        // ids.
        return behaviorOrEmpty()
    }

    /**
     * Holds the default slot list and the id-to-resource tables. The two tables differ: nameRes
     * also covers "sleep", "task" and "test", while behaviorRes does not. In DEFAULT_SLOTS, only
     * late_night and sleep start disabled.
     */
    companion object {
        /**
         * 默认时间段（sleep 不触发）。
         * UI 文本可通过 [nameRes] / [behaviorRes] 在运行期 resolve，跟随系统语言。
         */
        val DEFAULT_SLOTS = listOf(
            TimeSlot(
                "late_night", "深夜", 0, 2, false, 0.2f, 60, 180,
                "你睡不着，有些感慨，想低声说点什么。可能是emo、可能是胡思乱想、可能是突然想起什么。声音很轻，像深夜的低语。"
            ),
            TimeSlot("sleep", "睡眠", 2, 7, false, 0.0f, 0, 0, ""),
            TimeSlot(
                "morning", "早晨", 7, 9, true, 1.0f, 60, 180,
                "你刚醒，可能有点迷糊，想打个招呼或者赖床抱怨。声音懒懒的，不太清醒。"
            ),
            TimeSlot(
                "forenoon", "上午", 9, 12, true, 1.0f, 60, 180,
                "你在做自己的事，可能看书、玩手机、发呆。偶尔想找人说句话，分享点什么或者关心一下对方。"
            ),
            TimeSlot(
                "noon", "中午", 12, 14, true, 1.0f, 30, 120,
                "午饭时间，可能在吃饭或者午休。话题轻松随意，聊吃的、聊困不困、聊下午干嘛。"
            ),
            TimeSlot(
                "afternoon", "下午", 14, 18, true, 1.0f, 60, 240,
                "下午可能在忙自己的事，也可能在犯困。偶尔想找人说话，但不会太频繁。可能分享看到的东西、吐槽无聊。"
            ),
            TimeSlot(
                "evening", "傍晚", 18, 22, true, 1.0f, 30, 120,
                "晚上比较放松，想找人聊天。可能聊晚饭、聊今天发生的事、聊明天计划、分享心情。最活跃的时段。"
            ),
            TimeSlot(
                "night", "晚上", 22, 24, true, 1.0f, 30, 120,
                "快睡了，可能有些感性。想说晚安、聊聊心事、或者安静地待着。如果对方还没睡，可能会撒娇让对方早点休息。"
            )
        )

        /**
         * 内置 slot id 命中时返回 name 的 string 资源 ID；命中不到返回 null（即自定义 slot）。
         */
        fun nameRes(id: String): Int? = when (id) {
            "late_night" -> R.string.proactive_slot_late_night
            "sleep" -> R.string.proactive_slot_sleep
            "morning" -> R.string.proactive_slot_morning
            "forenoon" -> R.string.proactive_slot_forenoon
            "noon" -> R.string.proactive_slot_noon
            "afternoon" -> R.string.proactive_slot_afternoon
            "evening" -> R.string.proactive_slot_evening
            "night" -> R.string.proactive_slot_night
            "task" -> R.string.proactive_slot_task
            "test" -> R.string.settings_test
            else -> null
        }

        /**
         * 内置 slot id 命中时返回 behavior 的 string 资源 ID；命中不到返回 null（即自定义 slot）。
         * 注：sleep 槽位 behavior 为空（不触发），不在表内。
         */
        fun behaviorRes(id: String): Int? = when (id) {
            "late_night" -> R.string.proactive_slot_behavior_late_night
            "morning" -> R.string.proactive_slot_behavior_morning
            "forenoon" -> R.string.proactive_slot_behavior_forenoon
            "noon" -> R.string.proactive_slot_behavior_noon
            "afternoon" -> R.string.proactive_slot_behavior_afternoon
            "evening" -> R.string.proactive_slot_behavior_evening
            "night" -> R.string.proactive_slot_behavior_night
            else -> null
        }
    }
}
