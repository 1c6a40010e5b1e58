/*
 * Event name plus a payload holding a URL and an authorization code.
 */
package com.sysaren.app.speaker.bean

class QRCodeBean {
    class PayloadBean {
        var url: String? = null
        var authorization_code: String? = null
    }

    var event: String? = null
    var payload: PayloadBean? = null
}
