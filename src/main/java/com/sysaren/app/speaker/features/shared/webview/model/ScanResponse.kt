/*
 * Carries a scan's result as one Gson-mapped text field.
 */
package com.sysaren.app.speaker.features.shared.webview.model

import com.google.gson.annotations.SerializedName

data class ScanResponse(@SerializedName("result") val result: String)
