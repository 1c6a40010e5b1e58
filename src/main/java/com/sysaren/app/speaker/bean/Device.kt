/*
 * Wraps a device ID, which Gson serializes under the key device_id.
 */
package com.sysaren.app.speaker.bean

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("device_id") private val deviceId: String
)
