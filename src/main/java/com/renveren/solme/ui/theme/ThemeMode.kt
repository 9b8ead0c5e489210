/*
 * Maps theme modes to persisted integers and back.
 */
package com.renveren.solme.ui.theme

/**
 * 应用主题模式。LIGHT=浅色强制，DARK=深色强制，SYSTEM=跟随系统。
 * [storageValue] 为持久化时使用的整数值。
 */
enum class ThemeMode(val storageValue: Int) {
    LIGHT(0),
    DARK(1),
    SYSTEM(2);

    companion object {
        /**
         * Any stored value other than 1 or 2, such as 0 or 7, yields LIGHT.
         */
        fun fromStorageValue(value: Int): ThemeMode = when (value) {
            1 -> DARK
            2 -> SYSTEM
            else -> LIGHT
        }
    }
}
