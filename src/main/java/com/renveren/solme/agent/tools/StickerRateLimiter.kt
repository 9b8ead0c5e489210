/*
 * Caps stickers per reply for each conversation with a sliding 60-second window of grant times.
 * tryAcquire drops expired grants before counting, and release returns the newest grant.
 */
package com.renveren.solme.agent.tools

/**
 * 表情发送频率限制：单次回复最多发送 N 个表情。
 *
 * 一次回复里的工具调用都在短时间内连续发生，所以在 [REPLY_WINDOW_MS] 内取得的名额算作同一次回复，
 * 超出这个时间的名额自动作废。名额按对话分开计算。
 */
object StickerRateLimiter {

    private const val REPLY_WINDOW_MS = 60_000L

    /** conversationId -> 窗口内已取得名额的时间（先取的在前） */
    private val slots = mutableMapOf<String, ArrayDeque<Long>>()

    /** 取得一个名额；本次回复已发满 [max] 个时返回 false。 */
    @Synchronized
    fun tryAcquire(conversationId: String, max: Int): Boolean {
        val now = System.currentTimeMillis()
        val taken = slots.getOrPut(conversationId) { ArrayDeque() }
        // Example: max 3 with grants at 0s, 20s and 50s; at 65s the 0s grant expires, so a fourth
        // succeeds.
        while (taken.isNotEmpty() && now - taken.first() >= REPLY_WINDOW_MS) {
            taken.removeFirst()
        }
        if (taken.size >= max) return false
        taken.addLast(now)
        return true
    }

    /** 归还最近取得的名额（发送被拒或落库失败时）。 */
    @Synchronized
    fun release(conversationId: String) {
        slots[conversationId]?.removeLastOrNull()
    }
}
