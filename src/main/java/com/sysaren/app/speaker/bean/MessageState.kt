/*
 * Tracks whether a message is read and its channel, both mutable.
 */
package com.sysaren.app.speaker.bean

class MessageState(var isRead: Boolean, var channel: String?)
