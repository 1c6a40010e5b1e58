package com.sysaren.app.speaker.bean

/**
 * The merchant's brand: the v1/brand answer wraps it in data; the checking bills carry it bare.
 */
data class Brand(var data: DataBean? = null) {

    data class DataBean(var id: String? = null, var name: String? = null)
}
