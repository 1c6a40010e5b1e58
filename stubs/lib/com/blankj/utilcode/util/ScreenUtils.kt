// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): screen size and orientation of the device.
package com.blankj.utilcode.util

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.view.WindowManager

object ScreenUtils {
    private fun realSize(): Point {
        val app = Utils.getApp()
        val point = Point()
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if (wm == null) {
            val dm = app.resources.displayMetrics
            point.set(dm.widthPixels, dm.heightPixels)
        } else {
            @Suppress("DEPRECATION")
            wm.defaultDisplay.getRealSize(point)
        }
        return point
    }

    /** Width of the screen in pixels. */
    @JvmStatic
    fun getScreenWidth(): Int = realSize().x

    /** Height of the screen in pixels. */
    @JvmStatic
    fun getScreenHeight(): Int = realSize().y

    @JvmStatic
    fun isLandscape(): Boolean =
        Utils.getApp().resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
