/*
 * Reports the current user's identifier to the server and suspends until that request completes.
 */
package com.sysaren.app.speaker.features.main.transactions

import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient

// report device info
    internal suspend fun reportDeviceContinuation() {
        ApiClient.reportDeviceAsync(UserAccount.getInstance().identifier).await()
    }
