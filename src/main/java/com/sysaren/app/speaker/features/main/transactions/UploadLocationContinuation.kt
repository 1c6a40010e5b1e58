/*
 * Uploads a coordinate together with the current user's identifier and suspends until the request
 * completes; anything await throws reaches the caller.
 */
package com.sysaren.app.speaker.features.main.transactions

import com.sysaren.app.speaker.bean.Coordinate
import com.sysaren.app.speaker.network.UserAccount
import com.sysaren.app.speaker.network.api.ApiClient

// for location coordinate
    internal suspend fun uploadLocationContinuation(coordinate: Coordinate) {
        ApiClient.uploadCoordAsync(UserAccount.getInstance().identifier, coordinate).await()
    }
