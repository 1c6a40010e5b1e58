/*
 * Mutable data class pairing a string value with an Int type code.
 */
package com.sysaren.app.speaker.bean

data class Value(var value: String, var type: Int)
