/*
 * Gson maps the JSON id and url fields of an upload result.
 */
package com.sysaren.app.speaker.bean

import com.google.gson.annotations.SerializedName

data class UploadFileResponse(
        @SerializedName("id")
        val id: String,
        @SerializedName("url")
        val url: String)
