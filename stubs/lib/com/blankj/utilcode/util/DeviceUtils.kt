// Stand-in for AndroidUtilCode (com.blankj.utilcode.util): device facts.
package com.blankj.utilcode.util

import android.os.Build

object DeviceUtils {
    /** The device's manufacturer as the system reports it, e.g. "HUAWEI". */
    @JvmStatic
    fun getManufacturer(): String = Build.MANUFACTURER
}
