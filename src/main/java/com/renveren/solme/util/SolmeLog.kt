package com.renveren.solme.util

import android.util.Log

/**
 * The app's log: each line goes to logcat and to [FileLogger]'s daily file (once it is initialised).
 */
object SolmeLog {
    fun d(tag: String, msg: String, tr: Throwable? = null) {
        Log.d(tag, msg, tr)
        FileLogger.write("D", tag, msg, tr)
    }

    fun i(tag: String, msg: String, tr: Throwable? = null) {
        Log.i(tag, msg, tr)
        FileLogger.write("I", tag, msg, tr)
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        Log.w(tag, msg, tr)
        FileLogger.write("W", tag, msg, tr)
    }

    fun e(tag: String, msg: String, tr: Throwable? = null) {
        Log.e(tag, msg, tr)
        FileLogger.write("E", tag, msg, tr)
    }
}
