/*
 * Bill is a model for a paged list of bills: a total, a has_more flag and BillTitle rows. Its
 * Request holds the query filters and paging cursors. Each BillTitle is a top-level expandable
 * item whose children are Order entries.
 */
package com.sysaren.app.speaker.bean

import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.chad.library.adapter.base.entity.MultiItemEntity

class Bill {
    var total = 0
    var has_more = false
    var data: MutableList<BillTitle>? = null

    /**
     * Query parameters for one page of bills. starting_after and ending_before are cursors, and
     * the time bounds use 0 when they are unset.
     */
    class Request {
        var type = "daily"
        var starting_after: String? = null
        var ending_before: String? = null
        var limit = 10
        var trade_type: String? = null
        var time_after = 0L
        var time_before = 0L
        var checkstand_id: String? = null
        var merchant_id: String? = null
        /**
         * Puts every filter and cursor back to its default but leaves limit as it is.
         */
        fun clearData() {
            merchant_id = null
            checkstand_id = null
            type = "daily"
            trade_type = null
            time_after = 0
            time_before = 0
            starting_after = null
            ending_before = null
        }
    }

    /**
     * isLoad and isRefund are plain flags that are stored with the row.
     */
    class BillTitle(
        var id: String,
        var date: String,
        var amount: Double,
        var receipt_amount: Int,
        var payment_count: Int,
        var refund_count: Int,
        var isLoad: Boolean,
        var isRefund: Boolean
    ) : AbstractExpandableItem<Order>(),
        MultiItemEntity {
        /**
         * Returns 0 for every row, so all bill titles share one view type and sit at level 0,
         * which is the top of the expandable tree.
         */
        override fun getItemType(): Int {
            return 0
        }

        override fun getLevel(): Int {
            return 0
        }
    }
}
