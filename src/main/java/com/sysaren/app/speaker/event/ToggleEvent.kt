/*
 * Holds one enabled flag; as a plain class it compares by identity.
 */
package com.sysaren.app.speaker.event

class ToggleEvent(
    val enabled: Boolean
)
