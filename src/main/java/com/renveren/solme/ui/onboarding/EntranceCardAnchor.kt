package com.renveren.solme.ui.onboarding

/**
 * 入口页锚点缓存（进程内单例）。
 *
 * @property topPx 锚点 top 在卡片内距卡片顶的 px；< 0 表示无锚。
 * @property widthPx [topPx] 所在行的测量宽度（px）；< 0 表示未知。
 * @property heightPx 锚点高度（px）；< 0 表示未知。
 */
object EntranceCardAnchor {

    /**
     * Start at -1 so valid is false; heightPx is not part of valid.
     */
    var topPx: Float = -1f
    var widthPx: Float = -1f
    var heightPx: Float = -1f

    /** 是否有有效锚点。 */
    val valid: Boolean get() = topPx >= 0f && widthPx > 0f

    /** 清空锚点。 */
    fun reset() {
        topPx = -1f
        widthPx = -1f
        heightPx = -1f
    }
}
