/*
 * Gathers device, app and network facts from Android framework services and returns them as plain
 * strings or flags for callers such as analytics. Each method is independent and keeps no state.
 * Methods that take a Context use it for their lookups, while getProcessName uses the
 * application-wide context instead. Several lookups catch failures and fall back to an empty
 * string or null rather than throwing.
 */
package com.sysaren.app.speaker.util

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.WindowManager
import com.sysaren.app.speaker.ManagerApplication

object DeviceInfo {
    fun getBrand(): String {
        return Build.BRAND
    }

    fun getModel(): String {
        return Build.MODEL
    }

    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }

    fun getAppName(context: Context): String {
        var appName = ""
        try {
            // getApplicationLabel returns a CharSequence; if it is not a String, the cast throws,
            // the catch swallows it, and the empty name is returned.
            appName = context.packageManager.getApplicationLabel(context.applicationInfo) as String
        } catch (e: Exception) {

        }
        return appName
    }

    fun getVersionName(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The result is empty when no network is connected, "WIFI" for Wi-Fi, a generation label or
     * raw subtype name for mobile, and empty for any other connection type.
     */
    fun getNetworkType(context: Context): String {
        //结果返回值
        var netType = ""
        //获取手机所有连接管理对象
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        //获取NetworkInfo对象
        val networkInfo = manager.activeNetworkInfo
        //NetworkInfo对象为空 则代表没有网络
        if (networkInfo == null || !networkInfo.isConnected) {
            return netType
        }
        //否则 NetworkInfo对象不为空 则获取该networkInfo的类型
        val nType = networkInfo.type
        if (nType == ConnectivityManager.TYPE_WIFI) {
            //WIFI
            netType = "WIFI"
            return netType
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {


            val type = networkInfo.subtypeName
            // Known subtypes map to generations, e.g. NETWORK_TYPE_HSPA gives "3G". Unknown
            // subtypes give "3G" only for the three names below; otherwise the subtype name itself
            // is returned.
            when (networkInfo.subtype) {
                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> return "2G"
                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> return "3G"
                TelephonyManager.NETWORK_TYPE_LTE -> return "4G"
                else -> return if (type.equals("TD-SCDMA", ignoreCase = true) || type.equals("WCDMA", ignoreCase = true) || type.equals("CDMA2000", ignoreCase = true)) {
                    "3G"
                } else {
                    type
                }
            }
        }
        return netType
    }

    fun keepScreenOn(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun isAppInstalled(context: Context, appPackageName: String): Boolean {
        // A null list counts as not installed; otherwise package names are compared exactly, one
        // by one.
        val packageInfoList: MutableList<PackageInfo>? = context.packageManager.getInstalledPackages(0)
        if (packageInfoList != null) {
            for (i in packageInfoList.indices) {
                val packageName = packageInfoList[i].packageName
                if (appPackageName == packageName) return true
            }
        }
        return false
    }

    fun getProcessName(pid: Int): String? {
        val manager = ManagerApplication.appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        manager?.apply {
            val infoList = runningAppProcesses
            infoList?.forEach {
                if (it.pid == pid) {
                    return it.processName
                }
            }
        }
        return null
    }


    fun getMetaDataString(context: Context?, key: String): String? {
        var apiKey: String? = null
        if (context == null || TextUtils.isEmpty(key)) {
            return apiKey
        }

        try {
            val packageManager = context.packageManager
            if (packageManager != null) {
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    // Null is returned for a null context, an empty key, a missing package or
                    // metadata bundle, or a key with no string value.
                    apiKey = applicationInfo.metaData.getString(key)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return apiKey
    }
}
