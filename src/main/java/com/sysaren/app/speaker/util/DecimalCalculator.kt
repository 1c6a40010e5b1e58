/*
 * Adds doubles through BigDecimal built from their decimal strings, so 0.1 + 0.2 gives 0.3 rather
 * than 0.30000000000000004.
 */
package com.sysaren.app.speaker.util

import java.math.BigDecimal

object DecimalCalculator {
    val instance: DecimalCalculator get() = this

    fun add(v1: Double, v2: Double): Double {
        val b1 = BigDecimal(v1.toString())  //将double类型转化为BigDecimal类型

        val b2 = BigDecimal(v2.toString()) //将double类型转化为BigDecimal类型

        return b1.add(b2).toDouble()
    }
}
