/*
 * Holds longitude and latitude as strings, compared by value.
 */
package com.sysaren.app.speaker.bean

data class Location(
    val lon: String,
    val lat: String
)
