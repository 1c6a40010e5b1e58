package com.sysaren.app.speaker.bean

import com.google.gson.annotations.SerializedName

/**
 * Wire format for refund lists: property names match the JSON keys, and has_more/total/data hold
 * the paging fields.
 */
class Refund {
    /**
     * capabilities : ["string"]
     * data : see DataBean
     */
    class RefundDetail {
        var data: DataBean? = null
        var capabilities: List<String>? = null

    }

    /**
     * has_more : true
     * total : 0
     * data : list of DataBean
     */

    var has_more = false
    var total = 0
    var data: List<DataBean>? = null

    class DataBean {
        /**
         * id : string
         * payment : see Order
         * status : string
         * amount : 0.0
         * created_at : 0
         * finished_at : 0
         * operator : {"nickname":"string","id":"string"}
         */
        var id: String? = null
        var payment: Order? = null
        var status: String? = null
        var amount: Double? = null
        /**
         * Timestamps are non-null and stay 0 when the JSON omits them, so 0 reads as "not set"
         * rather than null.
         */
        var created_at: Long = 0
        var finished_at: Long = 0
        var operator: OperatorBean? = null

        class OperatorBean {
            /**
             * nickname : string
             * id : string
             */
            var nickname: String? = null
            var id: String? = null
        }

    }

    data class CreateRefundRequest(
            @SerializedName("payment_id")
            val paymentId: String,
            @SerializedName("code")
            val code: String)
}
