// Stand-in for the Umeng analytics SDK (com.umeng.commonsdk): nothing is sent anywhere; the
// setup is only logged.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        Log.i("UMConfigure", "init app=${context.packageName} appKey=$appKey channel=$channel deviceType=$deviceType")
    }
}
