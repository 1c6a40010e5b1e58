/*
 * Declares an empty class with no fields, so instances carry no data.
 */
package com.sysaren.app.speaker.event

class ReservedEvent
