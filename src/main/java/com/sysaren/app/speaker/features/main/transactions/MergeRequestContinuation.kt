/*
 * Subscribes the user's identifier to a target, optionally subscribes the stored push device id to
 * the same target, then fetches the bill list and returns it. Each request is awaited before the
 * next one starts. Subscription results are tracked only after the bill list arrives, so if
 * awaiting the bill request throws, no subscription outcome is recorded.
 */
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
        val subscribeHw = "".equals(com.blankj.utilcode.util.DeviceUtils.getManufacturer(), ignoreCase = true) &&
            !TextUtils.isEmpty(UserAccount.getInstance().hwPushDeviceId)
        val firstResult = ApiClient.subscribeAsync(
            UserAccount.getInstance().identifier, currentSubscribeTarget
        ).await()
        val secondResult = if (subscribeHw) {
            ApiClient.subscribeAsync(UserAccount.getInstance().hwPushDeviceId, currentSubscribeTarget).await()
        } else {
            null
        }

        // getBillList
        val bill = ApiClient.getBillListAsync(mParams).await()

        // for mqtt
        if (firstResult.code() == 204) {
            // Only status 204 counts as success; any other code tracks a failure and shows an
            // error toast.
            EventTracker.track("mqtt_subscribe_success")
        } else {
            EventTracker.track("mqtt_subscribe_failed")
            ToastUtil.ErrorToaster.show("")
        }

        // Null when the second subscription was skipped, so nothing is tracked for it then.
        secondResult?.let {
            if (it.code() == 204) {
                EventTracker.track("hw_subscribe_success")
            } else {
                EventTracker.track("hw_subscribe_failed")
            }
        }

        com.blankj.utilcode.util.LogUtils.a("FirstTabFragment", "bill: ${bill.data?.size}")

        return bill
    }
