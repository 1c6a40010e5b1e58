/*
 * Gson-mapped scan options: an optional list of type names and optional tip text.
 */
package com.sysaren.app.speaker.features.shared.webview.model

import com.google.gson.annotations.SerializedName

data class ScanRequest(
    @SerializedName("types")
    val types: List<String>?,
    @SerializedName("tips")
    val tips: String?
)
