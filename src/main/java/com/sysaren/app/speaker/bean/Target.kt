/*
 * Immutable data class holding a private type string and id.
 */
package com.sysaren.app.speaker.bean

data class Target(

        private val type: String,

        private val id: String
) {
    companion object {
        const val TYPE_CHECKSTAND = "checkstand"
        const val TYPE_MERCHANT = "merchant"
    }
}
