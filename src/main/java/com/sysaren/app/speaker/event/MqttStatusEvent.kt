package com.sysaren.app.speaker.event

/**
 * Pairs the connection state with a free-form describe string.
 */
data class MqttStatusEvent(
    val isConnect: Boolean,
    val describe: String
)
