/*
 * Asks for an upload by an optional file id, with a flag for showing load progress.
 */
package com.sysaren.app.speaker.features.shared.webview.model

import com.google.gson.annotations.SerializedName

data class UploadImageRequest(
    @SerializedName("fileId")
    val fileId: String?,
    @SerializedName("displayLoadProgression")
    val displayLoadProgression: Boolean
)
