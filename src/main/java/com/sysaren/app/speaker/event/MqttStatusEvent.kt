/*
 * Pairs a connection flag with a text description of that status.
 */
package com.sysaren.app.speaker.event

data class MqttStatusEvent(
    val connected: Boolean,
    val describe: String
)
