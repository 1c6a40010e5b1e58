/*
 * Binds a mixed list of transaction rows into a list view through BaseMultiItemQuickAdapter. Each
 * item's view type, 0 to 4, picks a layout in init and a branch in convert. That branch casts the
 * item to its bean class and hands it to one bind helper. Day titles, orders, load-state rows, an
 * empty marker and settlement summaries share one list, so an item's type must match its class.
 * The public paging fields are kept for callers, and convert reads none of them.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.text.TextUtils
import android.util.Log
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Bill
import com.sysaren.app.speaker.bean.CheckBills
import com.sysaren.app.speaker.bean.Order
import com.blankj.utilcode.util.TimeUtils
import java.text.SimpleDateFormat
import java.util.Locale

class ExpandableItemAdapter(data: List<MultiItemEntity>?) : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(data) {

    var pageIndex: Int = 0
    var clickPosition: Int = 0
    var offset: Int = 0
    /**
     * Defaults to 1000, the same code that setLoadTypeVisibility treats as the loading state.
     */
    var loadType: Int = 1000

    /**
     * Maps the status of an order's first refund to its row label. A status missing from the map
     * gives null, and that null is passed to setText.
     */
    private val refundStatusLabels = mapOf(
            "auditing" to "有退款",
            "processing" to "退款中",
            "succeeded" to "退款成功",
            "failed" to "退款失败",
            "revoked" to "取消退款"
    )

    init {

        // 0: day title, 1: order, 2: load state, 3: end, 4: settlement
        addItemType(0, R.layout.item_title_layout)
        addItemType(1, R.layout.item_order_layout)
        addItemType(2, R.layout.item_order_load_layout)
        addItemType(3, R.layout.item_order_text_layout)
        addItemType(4, R.layout.item_settlement_layout)

    }

    override fun convert(holder: BaseViewHolder, item: MultiItemEntity) {
        // Logs the bound position every time a row is bound or rebound.
        val adapterPosition = holder.adapterPosition
        Log.i(TAG, "adapter item position: $adapterPosition")
        // The view type picks the cast, so an item whose class does not match its type throws
        // ClassCastException here.
        when (holder.itemViewType) {
            0 -> {
                val title = item as Bill.BillTitle
                bindBillTitle(holder, title)
            }
            1 -> {
                val order = item as Order
                bindOrder(holder, order)
            }
            2 -> {
                // Load-state rows are Order objects, and the loadType carried by each item, not
                // the adapter field, chooses which state is shown.
                val order = item as Order
                val loadType = order.loadType
                setLoadTypeVisibility(holder, loadType)
            }
            // The end marker reads no item data and only makes noDataView visible.
            3 -> holder.setVisible(R.id.noDataView, true)
            4 -> {
                val dataBean = item as CheckBills.DataBean
                bindCheckBills(holder, dataBean)
            }
        }
    }

    /**
     * 显示日账单概览
     */
    private fun bindBillTitle(helper: BaseViewHolder, bill: Bill.BillTitle?) {
        if (bill != null) {

            helper.setText(R.id.timeTextView, bill.date)

            // Divides the stored amount by 100 before passing it to the fm2dp format resource.
            val amount = bill.amount / 100

            val totalString = mContext.resources.getString(R.string.fm2dp, amount)
            // For example, a total string of "12.34" and 3 payments gives "总计: 12.34 | 3笔". Refund
            // titles get "退款" added in front.
            val totalText = String.format("总计: %s | %d笔", totalString, bill.payment_count)

            helper.setText(R.id.textView_total_type, if (bill.isRefund) "退款$totalText" else totalText)

            // A collapsed title shows the expand-more arrow and noTransactionTextView, and an
            // expanded title shows the expand-less arrow with that text hidden.
            helper.setImageResource(R.id.expandableIndicatorImageView,
                    if (bill.isExpanded) R.drawable.ic_baseline_expand_less_24px else R.drawable.ic_baseline_expand_more_24px)

            helper.setVisible(R.id.noTransactionTextView, !bill.isExpanded)
        }

    }

    /**
     * 显示订单详情
     */
    private fun bindOrder(helper: BaseViewHolder, order: Order) {

        val context = mContext

        // A placeholder order hides the whole card and returns early, so its child views keep
        // whatever an earlier bind set on this recycled holder.
        if (order.isNoData) {
            helper.setVisible(R.id.orderContainer, false)
            return
        }

        helper.setVisible(R.id.orderContainer, true)

        // Takes the span between finished_at and now in units of 1000 ms. Below 50, the card gets
        // the red background. A finished_at of 0 always gets the normal card, and both branches
        // set a background so a reused holder never keeps the old one.
        if (order.finished_at != 0L && TimeUtils.getTimeSpanByNow(order.finished_at, 1000) < 50) {
            helper.setBackgroundRes(R.id.orderContainer, R.drawable.shape_card_red_f9bd)
        } else {
            helper.setBackgroundRes(R.id.orderContainer, R.drawable.shape_card_background)
        }

        // Treats finished_at as epoch milliseconds and shows only the time of day in the default
        // locale.
        helper.setText(R.id.textView_time, TimeUtils.millis2String(order.finished_at, SimpleDateFormat("HH:mm:ss", Locale.getDefault())))
        // The lambda returns Unit, which is non-null, so the elvis branch runs only when
        // checkstand is null. An empty name hides textView_tag inside the lambda.
        order.checkstand?.let {
            val checkstand = it

            if (!TextUtils.isEmpty(checkstand.name)) {
                helper.setVisible(R.id.textView_tag, true)
                helper.setText(R.id.textView_tag, " - ${checkstand.name}")
            } else {
                helper.setVisible(R.id.textView_tag, false)
            }
        } ?: helper.setVisible(R.id.textView_tag, false)

        val refunds = order.refunds
        // A refund label wins over the deposit tag, and only refunds[0] is read, however many
        // refunds there are.
        if (refunds != null && !refunds.isEmpty()) {
            helper.setText(R.id.textView_refund_status, refundStatusLabels[refunds[0].status])
            helper.setVisible(R.id.textView_refund_status, true)
        } else {
            val tags = order.tags
            if (tags != null && !tags.isEmpty()) {
                // Only the exact tag "deposit.charge" in the list gives the "卡储值" label. Any other
                // tags hide the status view.
                if (tags.contains("deposit.charge")) {
                    helper.setText(R.id.textView_refund_status, "卡储值")
                    helper.setVisible(R.id.textView_refund_status, true)
                } else {
                    helper.setVisible(R.id.textView_refund_status, false)
                }
            } else {

                helper.setVisible(R.id.textView_refund_status, false)
            }
        }

        // Requires order.amount to be set, because the !! throws on null. The value is divided by
        // 100 before it goes into the fm format resource.
        helper.setText(R.id.textView_amount, context.resources.getString(R.string.fm, order.amount!! / 100))

        // As with checkstand, the elvis branch runs only when user is null. An empty nickname
        // hides the name inside the lambda.
        order.user?.let {
            val user = it
            if (!TextUtils.isEmpty(user.nickname)) {
                helper.setVisible(R.id.textView_name, true)
                helper.setText(R.id.textView_name, user.nickname)
            } else {
                helper.setVisible(R.id.textView_name, false)
            }
        } ?: helper.setVisible(R.id.textView_name, false)

        // The icon is first made visible, then setPaymentIcon hides it again when the trade type
        // matches no known provider.
        order.trade_type?.let {
            helper.setVisible(R.id.payTypeImageView, true)
            setPaymentIcon(helper, it)
        } ?: helper.setVisible(R.id.payTypeImageView, false)
    }

    /**
     * 结算账单
     */
    private fun bindCheckBills(helper: BaseViewHolder, bean: CheckBills.DataBean) {
        helper.setText(R.id.textView_checkstand, bean.name)
        // Amounts are divided by 100.0 and printed with two decimals, so 12345 shows as ¥123.45.
        helper.setText(R.id.textView_settlementAmount, String.format("¥%.2f", (bean.summary.settlement_amount / 100.0)))
        helper.setText(R.id.textView_incomeAmount, String.format("¥%.2f", bean.summary.receipt_amount / 100.0))
        // The count adds receipts, refunds and merchant discounts, so 10 + 2 + 1 shows as "13".
        helper.setText(R.id.textView_incomeCount, String.format("%d", bean.summary.receipt_count + bean.summary.refund_count
                + bean.summary.merchant_discount_count))
        helper.setText(R.id.textView_faceValue, String.format("¥%.2f", bean.summary.total_amount / 100.0))
        helper.setText(R.id.textView_refundCount, String.format("%d", bean.summary.refund_count))
        helper.setText(R.id.textView_refundAmount, String.format("¥%.2f", bean.summary.refund_amount / 100.0))
        helper.setText(R.id.textView_rateCount, String.format("%d", bean.summary.merchant_discount_count))
        helper.setText(R.id.textView_rateAmount, String.format("¥%.2f", bean.summary.merchant_discount / 100.0))
        helper.setText(R.id.textView_serviceAmount, String.format("¥%.2f", bean.summary.commission / 100.0))
    }

    /**
     * 设置支付方式
     */
    private fun setPaymentIcon(helper: BaseViewHolder, payType: String) {
        // Checks substrings in this order, and the first match wins, so a type holding both
        // "weixin" and "alipay" gets the WeChat logo.
        if (payType.contains("weixin")) {
            helper.setImageResource(R.id.payTypeImageView, R.drawable.wechat_logo)
        } else if (payType.contains("alipay")) {
            helper.setImageResource(R.id.payTypeImageView, R.drawable.alipay_logo_80)
        } else if (payType.contains("deposit")) {
            helper.setImageResource(R.id.payTypeImageView, R.drawable.foreground_white_24dp)
        } else if (payType.contains("unionpay")) {
            helper.setImageResource(R.id.payTypeImageView, R.drawable.unionpay_logo_80)
        } else if (payType.contains("jdpay")) {
            helper.setImageResource(R.id.payTypeImageView, R.drawable.jd_logo_80)
        } else {
            helper.setVisible(R.id.payTypeImageView, false)
        }
    }

    /**
     * set load type view visibility
     */
    private fun setLoadTypeVisibility(helper: BaseViewHolder, loadType: Int) {
        // Each known code shows exactly one of the four layouts: 1000 loading, 1001 error, 1002 no
        // more data, 1003 no data. Any other value changes nothing, leaving the recycled holder's
        // visibility as it was.
        when (loadType) {
            1000 -> {
                helper.setVisible(R.id.loadContainer, true)
                helper.setVisible(R.id.errorLayout, false)
                helper.setVisible(R.id.noMoreDataLayout, false)
                helper.setVisible(R.id.noDataLayout, false)
            }

            1001 -> {
                helper.setVisible(R.id.loadContainer, false)
                helper.setVisible(R.id.errorLayout, true)
                helper.setVisible(R.id.noMoreDataLayout, false)
                helper.setVisible(R.id.noDataLayout, false)
            }

            1002 -> {
                helper.setVisible(R.id.loadContainer, false)
                helper.setVisible(R.id.errorLayout, false)
                helper.setVisible(R.id.noMoreDataLayout, true)
                helper.setVisible(R.id.noDataLayout, false)
            }

            1003 -> {
                helper.setVisible(R.id.loadContainer, false)
                helper.setVisible(R.id.errorLayout, false)
                helper.setVisible(R.id.noMoreDataLayout, false)
                helper.setVisible(R.id.noDataLayout, true)
            }

            else -> {
            }
        }
    }

    companion object {

        /**
         * Used as the log tag in convert.
         */
        private val TAG: String = ExpandableItemAdapter::class.java.simpleName
    }
}
