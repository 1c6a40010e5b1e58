/*
 * Generic envelope for a web call: a method name, a numeric id, and a typed payload that may be
 * null.
 */
package com.sysaren.app.speaker.features.shared.webview.model

import com.google.gson.annotations.SerializedName

data class Request<T>(
    @SerializedName("method")
    val method: String = "",
    @SerializedName("id")
    val id: Int = 0,
    @SerializedName("payload")
    /// null 값을 가능하게 한다.
    val payload: T? = null
)
