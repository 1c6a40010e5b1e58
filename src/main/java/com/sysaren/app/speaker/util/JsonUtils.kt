/*
 * Serializes any object to JSON text with a new default Gson per call.
 */
package com.sysaren.app.speaker.util

import com.google.gson.Gson

class JsonUtils {
    companion object {
        fun toJson(src: Any): String {
            return Gson().toJson(src)
        }
    }
}
