/*
 * Wraps a single order in a data class with value-based equality.
 */
package com.sysaren.app.speaker.event

import com.sysaren.app.speaker.bean.Order

data class UpdateOrderEvent(val order: Order)
