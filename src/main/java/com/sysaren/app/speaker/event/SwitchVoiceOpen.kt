package com.sysaren.app.speaker.event

/**
 * 开关语音
 */
data class SwitchVoiceOpen(val isOpen:Boolean)
