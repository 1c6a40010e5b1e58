/*
 * Gson-mapped result of an image pick: the file id, the image data as text, and its format.
 */
package com.sysaren.app.speaker.features.shared.webview.model

import com.google.gson.annotations.SerializedName

data class PickImageResponse(
    @SerializedName("fileId")
    val fileId: String,
    @SerializedName("data")
    val data: String,
    @SerializedName("format")
    val format: String
)
