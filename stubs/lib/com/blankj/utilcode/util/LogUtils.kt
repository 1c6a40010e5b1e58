// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): logging through android.util.Log behind a global switch.
package com.blankj.utilcode.util

import android.util.Log

object LogUtils {
    private const val DEFAULT_TAG = "LogUtils"
    private val CONFIG = Config()

    class Config internal constructor() {
        internal var enabled = true

        fun setLogSwitch(logSwitch: Boolean): Config {
            enabled = logSwitch
            return this
        }
    }

    @JvmStatic
    fun getConfig(): Config = CONFIG

    /** Debug log; with two or more contents and a String first, the first is the tag. */
    @JvmStatic
    fun d(vararg contents: Any?) = log(Log.DEBUG, contents)

    /** Assert-level log; with two or more contents and a String first, the first is the tag. */
    @JvmStatic
    fun a(vararg contents: Any?) = log(Log.ASSERT, contents)

    private fun log(priority: Int, contents: Array<out Any?>) {
        if (!CONFIG.enabled) return
        val tagged = contents.size > 1 && contents[0] is String
        val tag = if (tagged) contents[0] as String else DEFAULT_TAG
        val body = (if (tagged) contents.drop(1) else contents.asList()).joinToString(" ") { it.toString() }
        Log.println(priority, tag, body)
    }
}
