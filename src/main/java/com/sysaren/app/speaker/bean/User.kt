package com.sysaren.app.speaker.bean

import java.io.Serializable

/**
 * Holds the profile fields plus a paged merchant list in has_more, total and data.
 */
class User {

    /**
     * country : string
     * id : string
     * city : string
     * nickname : string
     * sex : string
     * has_more : true
     * total : 0
     * data : list of Merchant
     */
    var country: String? = null
    var id: String? = null
    var city: String? = null
    var nickname: String? = null
    var sex: String? = null
    var has_more: Boolean = false
    var total: Int = 0
    var data: List<Merchant>? = null

    /**
     * Serializable, so every nested object must be too; CheckstandsBean and the String lists are.
     */
    class Merchant : Serializable {
        /**
         * brand_id : string
         * name : string
         * sub_name : string
         * id : string
         * apps : ["string"]
         * checkstands : [{"name":"string","fullName":"string","id":"string"}]
         * status : string
         * role : string
         */
        lateinit var brand_id: String
        /**
         * brand_id, name, id, status and role are lateinit: reading one that was never set throws
         * UninitializedPropertyAccessException.
         */
        lateinit var name: String
        var sub_name: String? = null
        lateinit var id: String
        lateinit var status: String
        lateinit var role: String
        var apps: List<String>? = null
        var checkstands: List<CheckstandsBean>? = null

        class CheckstandsBean : Serializable {
            /**
             * name : string
             * fullName : string
             * id : string
             */
            var name: String? = null
            var fullName: String? = null
            var id: String? = null

        }

        companion object {
            const val KEY_MERCHANT_ROLE = "merchant_cashier"
        }
    }
}
