/*
 * Integer codes, one per token kind: four operators, numbers and dot.
 */
package com.sysaren.app.speaker.bean

object Types {
    const val jia = 1   // "+"
    const val jian = 2   // "-"
    const val cheng = 3  //"x"
    const val chu = 4  // "/"
    const val num = 5   // numbers
    const val dot = 6  // "."
}
