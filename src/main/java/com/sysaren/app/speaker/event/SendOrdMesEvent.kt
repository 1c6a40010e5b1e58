/*
 * Bundles an order with its alert as one immutable value object.
 */
package com.sysaren.app.speaker.event

import com.sysaren.app.speaker.bean.Alert
import com.sysaren.app.speaker.bean.Order

data class SendOrdMesEvent(val order: Order,val alert: Alert)
