/*
 * Pairs an optional location with an IP address kept private.
 */
package com.sysaren.app.speaker.bean

class Coordinate(var location: Location?, private var ip: String)
