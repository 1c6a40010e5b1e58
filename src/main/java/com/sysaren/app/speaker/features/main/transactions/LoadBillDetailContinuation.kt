/*
 * Shows an error toast through ToastUtil.ErrorToaster and does nothing more.
 */
package com.sysaren.app.speaker.features.main.transactions

import com.sysaren.app.speaker.notification.ToastUtil

internal suspend fun loadBillDetailContinuation() {
        ToastUtil.ErrorToaster.show("")
    }
