/*
 * Initializes process-wide state when the application starts: it publishes itself as a static
 * context, configures the utility library, starts analytics and push only in the main process, and
 * initializes the account singleton. It also keeps a bounded set of handled message ids for
 * deduplication and a plain integer counter.
 */
package com.sysaren.app.speaker

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.Process
import android.support.multidex.MultiDexApplication
import android.util.Log
import com.huawei.android.hms.agent.HMSAgent
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.util.DeviceInfo
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.Utils
import java.util.TreeSet

class ManagerApplication : MultiDexApplication() {
    /**
     * Ids already passed to markMessageSeen; it grows until it holds more than 1000 entries and is
     * then emptied.
     */
    private val recentMessageIds = TreeSet<String>()

    companion object {
        private val TAG = ManagerApplication::class.java.simpleName
        @JvmStatic
        lateinit var appContext: Context
    }

    private val isExternalStorageMounted: Boolean
        get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED



    override fun onCreate() {
        super.onCreate()
        // Assigned first, because reading the lateinit appContext before this point throws.
        appContext = this
        Utils.init(this)
        LogUtils.getConfig().setLogSwitch(false)

        // First entry of the platform's ABI list, which is the device's preferred ABI; it is only
        // logged.
        val abi = Build.SUPPORTED_ABIS[0]
        Log.d(TAG, "detected device ABI is $abi")

        // only run under app context process
        val processName = DeviceInfo.getProcessName(Process.myPid())
        // The process name equals the package name only in the main process, so other processes of
        // the app skip analytics and push setup.
        if (packageName == processName) {
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", DeviceInfo.getMetaDataString(this, "CHANNEL"), UMConfigure.DEVICE_TYPE_PHONE, null)
            MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
            if ("HUAWEI".equals(com.blankj.utilcode.util.DeviceUtils.getManufacturer(), true)) {
                HMSAgent.init(this)
            }
        }

        val applicationContext = applicationContext
        val filesDir =
                if (applicationContext.externalCacheDir != null && isExternalStorageMounted) {
                    applicationContext.externalCacheDir!!.toString()
                } else {
                    applicationContext.cacheDir.toString()
                }

        // Runs in every process, outside the main-process check.
        UserAccount.getInstance().init("public_key.cer", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl3koPWlyoCrr4khE43n46cyzEMRnvyb4wz+udiUDxZjy/M1XwUKjWxuPYhKimUeiOqirC69hSEkkQyuYLNS8jmy4LXGCTCOKvYZ1YJmHBMrPGfNIhnuXbLQBhfhoeV8Yx0Yy5Iz59M0BHKikDnHmAH0JmPvc1ufXI9w6uzBpf9IPUT82/H9Ujje0N8xRI+hp1lSyOhv+sHYCITAtUE1nPyc/cIzjCIWtyJoWsAj+LC9JlGlnaIPkx9Ux/Co/iGdprIh/pJdVMLOFW1oF46nhgUNH0YPtWp22J5K5Apgl8Z7CYQJkKmwSlAeXQfxVqPQ/O4TgYvlQu6fdb++BjQpH/QIDAQAB")

    }



    private var counter = 0

    fun getCounter() = counter

    fun setCounter(count: Int) {
        counter = count
    }

    /**
     * 消息ID去重，避免重复处理消息。
     * @param messageId  消息id
     * @return true 新消息需要处理，false 已经处理过，忽略
     */
    fun markMessageSeen(messageId: String): Boolean {
        // Example: with 1001 stored ids the next call clears them all, so an id handled before the
        // clear is reported as new again.
        if(recentMessageIds.size>1000) {
            recentMessageIds.clear()
        }
        return recentMessageIds.add(messageId)
    }
}
