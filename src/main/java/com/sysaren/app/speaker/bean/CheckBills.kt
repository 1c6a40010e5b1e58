/*
 * Models a bill check as a tree: brand totals, then each merchant's totals, then each of its
 * checkstands' totals, with the same Summary shape at every level. Request carries the query
 * filters. DataBean pairs a name with a Summary as one adapter row.
 */
package com.sysaren.app.speaker.bean

import com.chad.library.adapter.base.entity.MultiItemEntity

class CheckBills {

    /**
     * These are lateinit, so reading brand, summary or merchants before they are set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var brand: Brand.DataBean
    lateinit var summary: Summary
    lateinit var merchants: List<Merchant>

    class Request {
        var brand_id: String? = null
        var merchant_id: String? = null
        var checkstand_id: String? = null
        var time_after: Long = 0
        var time_before: Long = 0

        // Resets every filter, setting IDs to null and both time bounds to zero, so one Request
        // can be reused.
        fun clearData() {
            brand_id = null
            merchant_id = null
            checkstand_id = null
            time_after = 0
            time_before = 0

        }
    }

    class Summary {
        /**
         * 总金额
         */
        var amount: Int = 0


        /**
         * 分成总额
         */
        var settlement_amount: Int = 0

        /**
         * 收款金额
         */
        var receipt_amount: Int = 0

        /**
         * 收款笔数
         */
        var receipt_count: Int = 0

        /**
         * 交易总笔数
         */
        var total_amount: Int = 0


        /**
         * 退款金额
         */
        var refund_amount: Int = 0


        /**
         * 退款笔数
         */
        var refund_count: Int = 0

        /**
         * 优惠总金额
         */
        var merchant_discount: Int = 0

        /**
         * 优惠总笔数
         */
        var merchant_discount_count: Int = 0


        /**
         * 手续费总额
         */
        var commission: Int = 0
    }

    class Merchant {

        lateinit var merchant: MerchantItem

        var checkstands: List<CheckStand>? = null

        lateinit var summary: Summary
    }

    class DataBean(var name: String?, var summary: CheckBills.Summary) : MultiItemEntity{
        /**
         * Fixed type code a multi-type adapter reads to pick the view type for every DataBean row.
         */
        override fun getItemType(): Int {
            return 4
        }
    }

    class MerchantItem : BaseBean() {
        var subname: String? = null
    }

    class CheckStand {
        var checkstand: BaseBean? = null
        lateinit var summary: Summary
    }

    /**
     * Open so MerchantItem can inherit id and name, while CheckStand.checkstand uses it directly.
     */
    open class BaseBean {
        var id: String? = null
        var name: String? = null
    }
}
