/*
 * Carries a single flag telling listeners whether the bottom bar shows.
 */
package com.sysaren.app.speaker.event

data class BottomBarEvent(
    val isShow: Boolean
)
