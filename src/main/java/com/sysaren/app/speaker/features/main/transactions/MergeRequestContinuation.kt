package com.sysaren.app.speaker.features.main.transactions

import android.text.TextUtils
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.bean.Bill
import com.sysaren.app.speaker.bean.Target
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.util.EventTracker

internal suspend fun mergeRequestContinuation(
        currentSubscribeTarget: Target,
        mParams: Map<String, String>
    ): Bill {
        // the second subscription is only made when a HW token is present
        val subscribeHw = "".equals(f.a.a.a.c.a(), ignoreCase = true) &&
            !TextUtils.isEmpty(UserAccount.SessionManager.getInstance().getHwToken())
        val firstResult = ApiClient.subscribeAsync(
            UserAccount.SessionManager.getInstance().getMqttToken(), currentSubscribeTarget
        ).await()
        val secondResult = if (subscribeHw) {
            ApiClient.subscribeAsync(UserAccount.SessionManager.getInstance().getHwToken(), currentSubscribeTarget).await()
        } else {
            null
        }

        // getBillList
        val bill = ApiClient.getBillListAsync(mParams).await()

        // for mqtt
        if (firstResult.b() == 204) {
            EventTracker.instance.track("mqtt_subscribe_success")
        } else {
            EventTracker.instance.track("mqtt_subscribe_failed")
            ToastUtil.ErrorToaster.show("")
        }

        secondResult?.let {
            if (it.b() == 204) {
                EventTracker.instance.track("hw_subscribe_success")
            } else {
                EventTracker.instance.track("hw_subscribe_failed")
            }
        }

        f.a.a.a.f_2.a("FirstTabFragment", "bill: ${bill.data!!.size}")

        return bill
    }
