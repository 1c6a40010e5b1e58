// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): facts about this app's installed package.
package com.blankj.utilcode.util

import android.content.pm.PackageManager

object AppUtils {
    /** versionName of this app's package; "" when it cannot be read. */
    @JvmStatic
    fun getAppVersionName(): String {
        val app = Utils.getApp()
        return try {
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }
}
