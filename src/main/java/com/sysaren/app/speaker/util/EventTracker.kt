/*
 * Reports a named analytics event to Umeng MobclickAgent. It attaches the Android version, brand
 * and model, app name and version, and network type from DeviceInfo, all collected again on every
 * call. When hasMerchant is set, the current merchant saved in UserAccount is added too.
 */
package com.sysaren.app.speaker.util

import android.text.TextUtils
import com.google.gson.Gson
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.bean.MenuSection
import com.sysaren.app.speaker.network.UserAccount

object EventTracker {

    fun track(eventKey: String, hasMerchant: Boolean = false) {
        val attributes = HashMap<String, String?>()
        attributes["android_version"] = DeviceInfo.getOsVersion()
        attributes["device_brand"] = DeviceInfo.getBrand() + "/" + DeviceInfo.getModel()
        attributes["app_name"] = DeviceInfo.getAppName(ManagerApplication.appContext)
        attributes["app_version"] = DeviceInfo.getVersionName(ManagerApplication.appContext)
        attributes["net_type"] = DeviceInfo.getNetworkType(ManagerApplication.appContext)

        if (hasMerchant) {
            val merchant = UserAccount.getInstance().currentMerchant
            if (!TextUtils.isEmpty(merchant)){
                // The merchant is kept as JSON text; it is parsed into MenuSection and sent as
                // "name-sub_name".
                val menuSection = Gson().fromJson(merchant, MenuSection::class.java)
                attributes["merchant"] = menuSection.merchant.name + "-" + menuSection.merchant.sub_name

            }

        }

        com.umeng.analytics.MobclickAgent.onEvent(ManagerApplication.appContext, eventKey, attributes)
    }
}
