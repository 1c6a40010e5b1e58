/*
 * Holds image-pick options that Gson reads from a web request, and getCompressFormat maps the
 * format text to a Bitmap encoder.
 */
package com.sysaren.app.speaker.features.shared.webview.model

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

data class PickImageRequest(
    @SerializedName("sources")
    private val sources: List<String>?,
    @SerializedName("resolution")
    val resolution: PickImageResolution?,
    @SerializedName("format")
    /// format 만 mutable 로 했다.
    var format: String?,
    @SerializedName("quality")
    val quality: Int?
) {
    /**
     * Only "png" gives PNG; any other value, or null, gives JPEG and rewrites format to "jpeg" to
     * match.
     */
    fun getCompressFormat(): Bitmap.CompressFormat = when(format) {
        "png" -> Bitmap.CompressFormat.PNG
        else -> Bitmap.CompressFormat.JPEG.also {
            format = "jpeg"
        }
    }

    companion object

    class PickImageResolution {
        fun accept(bitmap: Bitmap) {

        }
    }
}
