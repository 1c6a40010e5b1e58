package com.sysaren.app.speaker.bean

import com.google.gson.annotations.SerializedName

class Update {
    /**
     * version_code : 0
     * name : string
     * url : string
     * isForce_update : true
     * version_name : string
     * size : 0
     * checksum : string
     * change_logs : ["string"]
     */
    var version_code = 0
    var name: String? = null
    var url: String? = null

    var isForce_update = false

    //version name
    var version_name: String? = null

    //file size
    var size: Long = 0

    //checksum
    @SerializedName("checksum")
    var md5: String? = null

    //change logs
    var change_logs: List<String>? = null

    //is to update , used for judge update status
    var isSilent = false
    /**
     * These flags are not in the JSON and keep their defaults unless set in code.
     */
    var isHasUpdate: Boolean = false

    /**
     * Defaults to true, so an update is ignorable unless marked otherwise.
     */
    var isIgnorable = true
    var isAutoInstall: Boolean = true
}
