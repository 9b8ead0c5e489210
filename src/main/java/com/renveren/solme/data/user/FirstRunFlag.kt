package com.renveren.solme.data.user

import android.content.Context
import android.content.SharedPreferences

/**
 * 首次启动标记：引导页走完后置位，之后启动不再显示引导页。
 * 与用户资料存在同一个 preferences 文件里。
 */
object FirstRunFlag {

    private const val PREF_NAME = "user_profile"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isOnboardingDone(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_ONBOARDING_DONE, false)
    }

    fun setOnboardingDone(context: Context) {
        getPrefs(context).edit().putBoolean(KEY_ONBOARDING_DONE, true).apply()
    }
}
