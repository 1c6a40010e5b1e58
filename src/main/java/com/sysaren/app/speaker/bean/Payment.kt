/*
 * Holds payment data: a response whose data field is a PaymentDetail reusing the nested beans of
 * Order, string constants for payment status and the password hint, and the Request body, whose
 * fields map to snake_case JSON keys through Gson SerializedName.
 */
package com.sysaren.app.speaker.bean

import com.google.gson.annotations.SerializedName

class Payment {
    var data: PaymentDetail? = null
    var capabilities: MutableList<String>? = null

    class PaymentDetail {
        var merchant: Order.MerchantBean? = null

        /** 收银台信息 */
        var checkstand: Order.CheckstandBean? = null
        /**
         * These lateinit fields throw UninitializedPropertyAccessException if read before being
         * set.
         */
        lateinit var id: String
        lateinit var order_no: String
        var amount: Int? = null
        var user: Order.UserBean? = null
        lateinit var status: String

        /**
         * Values below 10^12 are taken as seconds and returned in milliseconds.
         */
        var created_at: Long = 0
            get() = if (field < 1000000000000L) field * 1000 else field

        /**
         * Values below 10^12 are taken as seconds and returned in milliseconds.
         */
        var finished_at: Long = 0
            get() = if (field < 1000000000000L) field * 1000 else field

        var hint: String? = null
        var merchant_discount: Int? = 0
        var platform_discount: Int = 0

        var receipt_amount: Int = 0

        var refunds: MutableList<Order.RefundsBean>? = null

        /** 佣金 */
        var commission: Int = 0

        /** 佣金比例 */
        var commission_rate: Int = 0

        lateinit var trade_type: String

        lateinit var code: String
    }

    /**
     * String values matching what the status and hint fields of PaymentDetail hold.
     */
    companion object {
        const val STATUS_PROCESSING = "processing"
        const val STATUS_SUCCEEDED = "succeeded"
        const val STATUS_CLOSED = "closed"
        const val STATUS_FAILED = "failed"
        const val STATUS_CANCELED = "canceled"

        const val HINT_PASSWORD = "password"
    }

    /**
     * Amounts here are Int, while Order.amount is a Double.
     */
    data class Request(
            /** 商户平台ID */
            @SerializedName("merchant_id") val merchantId: String,
            /** 收款台编号 */
            @SerializedName("checkstand_id") val checkstandId: String?,
            /** 订单金额 */
            @SerializedName("amount") val amount: Int,
            /** 刷卡付款码 */
            @SerializedName("auth_code") val authCode: String,
            @SerializedName("timestamp") val timestamp: Long)
}
