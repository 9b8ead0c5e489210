/*
 * Process-wide singleton carrying avatar paths and a pending id between create-TA steps; reset()
 * blanks all three.
 */
package com.renveren.solme.ui.ta

/** 创建 TA 时用的临时状态，创建完成后清空 */
object CreateTAStateHolder {
    // @Volatile 保证多线程访问时的可见性
    @Volatile var avatarPath: String = ""
    @Volatile var avatarOriginalPath: String = ""
    @Volatile var pendingTaId: String = ""
    fun reset() { avatarPath = ""; avatarOriginalPath = ""; pendingTaId = "" }
}
