/*
 * Handles Huawei push callbacks. A new token is saved, registered with the server, and then
 * subscribed to a merchant or checkstand target that is read from the saved current merchant.
 * Incoming push bytes are parsed as JSON whose "data" and "alert" fields hold nested JSON; these
 * become an Order and an Alert, which are posted on the default EventBus as a SendOrdMesEvent. The
 * network calls run inside runBlocking, so onToken waits until registration and subscription end.
 */
package com.sysaren.app.speaker.receiver

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.gson.Gson
import com.huawei.hms.support.api.push.PushReceiver
import com.sysaren.app.speaker.bean.Alert
import com.sysaren.app.speaker.bean.Device
import com.sysaren.app.speaker.bean.MenuSection
import com.sysaren.app.speaker.bean.Order
import com.sysaren.app.speaker.bean.Target
import com.sysaren.app.speaker.event.SendOrdMesEvent
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.util.EventTracker
import com.blankj.utilcode.util.LogUtils
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class HWPushReceiver: PushReceiver() {
    override fun onToken(context: Context, tokenIn: String, bundle: Bundle?) {
        // The token is saved before registering because subscribeHW reads it back from
        // UserAccount.
        UserAccount.getInstance().hwPushDeviceId = tokenIn
        registerDevice(tokenIn)
    }

    override fun onPushMsg(context: Context, msg: ByteArray, bundle: Bundle): Boolean {
        try {
            val content = String(msg, Charsets.UTF_8)
            // "data" and "alert" are read with getString, so they hold JSON text that Gson parses
            // a second time; a missing key throws and lands in the catch.
            val data = JSONObject(content).getString("data")
            val order = Gson().fromJson(data, Order::class.java)
            val alertJson = JSONObject(content).getString("alert")
            val alert = Gson().fromJson(alertJson, Alert::class.java)

            LogUtils.a("EVENT", "HWPushReceiver post SendOrdMesEvent")
            EventBus.getDefault().post(SendOrdMesEvent(order, alert))
            EventTracker.track("hw_push")
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        // Returns false in every case, including success.
        return false
    }

    @Subscribe
    override fun onEvent(context: Context?, event: PushReceiver.Event?, bundle: Bundle?) {}

    override fun onPushState(context: Context?, pushState: Boolean) {}

    private fun registerDevice(deviceId: String) = runBlocking {
        coroutineScope {
            launch {
                try {
                    // Registration is awaited before any subscription; the device name is the
                    // token with a "huawei_android_" prefix.
                    ApiClient.registerDeviceAsync(Device("huawei_android_$deviceId")).await()

                    val merchantJson = UserAccount.getInstance().currentMerchant
                    // With no saved merchant there is nothing to subscribe to, so only the
                    // registration stands.
                    if (TextUtils.isEmpty(merchantJson)) {
                        return@launch
                    }

                    val menuSection = Gson().fromJson(merchantJson, MenuSection::class.java)
                    // A header section subscribes by merchant id, otherwise by checkstand id; a
                    // null id throws and is caught below.
                    if (menuSection.isHeader) {
                        subscribeHW(Target("merchant", menuSection.merchant.id))
                    } else {
                        subscribeHW(Target("checkstand", menuSection.t.id!!))
                    }
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun subscribeHW(target: Target) = runBlocking {
        launch {
            try {
                ApiClient.subscribeAsync(UserAccount.getInstance().hwPushDeviceId, target).await()
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
