/*
 * Pairs an array of sound strings with an optional file name.
 */
package com.sysaren.app.speaker.bean

class SoundBean(var sounds: Array<String>, var fileName: String?)
