/*
 * Pairs a nullable trade type with an Int title, both mutable.
 */
package com.sysaren.app.speaker.bean

data class FilterViewBean(
    var tradeType: String?,
    var title: Int
)
