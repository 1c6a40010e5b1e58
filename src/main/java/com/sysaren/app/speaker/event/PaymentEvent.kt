/*
 * Wraps either a payment detail or a checked flag; each constructor sets exactly one, leaving the
 * other null.
 */
package com.sysaren.app.speaker.event

import com.sysaren.app.speaker.bean.Payment

class PaymentEvent {
    var payment: Payment.PaymentDetail? = null
        private set

    var checked: Boolean? = null
        private set

    constructor(payment: Payment.PaymentDetail) {
        this.payment = payment
    }

    constructor(checked: Boolean) {
        this.checked = checked
    }
}
