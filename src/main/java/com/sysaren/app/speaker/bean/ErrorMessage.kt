/*
 * Holds an error code and message, both null until set.
 */
package com.sysaren.app.speaker.bean

class ErrorMessage {
    var code: String? = null
    var message: String? = null
}
