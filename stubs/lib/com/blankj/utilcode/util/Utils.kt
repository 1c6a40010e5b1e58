// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): keeps the application the other helpers here work with.
package com.blankj.utilcode.util

import android.app.Application

object Utils {
    private var app: Application? = null

    @JvmStatic
    fun init(app: Application) {
        this.app = app
    }

    @JvmStatic
    fun getApp(): Application = app ?: throw IllegalStateException("Utils.init(application) was not called")
}
