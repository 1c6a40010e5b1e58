/*
 * Gson-mapped upload result: the stored id and its url.
 */
package com.sysaren.app.speaker.features.shared.webview.model

import com.google.gson.annotations.SerializedName

data class UploadImageResponse(
    @SerializedName("id")
    val id: String,
    @SerializedName("url")
    val url: String
)
