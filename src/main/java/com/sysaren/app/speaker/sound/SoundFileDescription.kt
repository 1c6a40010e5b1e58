/*
 * Holds one playable clip's source kind, file path and length in milliseconds, and SoundPlayer
 * fills in duration after joining the file. Equality and hash use only type, path and duration.
 */
package com.sysaren.app.speaker.sound

import android.content.res.AssetFileDescriptor

class SoundFileDescription(
    val type: String,
    val path: String,
    var duration: Long = 0
) {
    val assetFileDescriptor: AssetFileDescriptor? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SoundFileDescription) return false
        return type == other.type
                && path == other.path
                && duration == other.duration
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = result * 31 + path.hashCode()
        // Folds the 64-bit duration into an int by XOR of its high and low halves.
        result = result * 31 + (duration xor duration.ushr(32)).toInt()
        return result
    }

    override fun toString(): String {
        return "SoundFileDescription(type=$type, path=$path, duration=$duration)"
    }
}
