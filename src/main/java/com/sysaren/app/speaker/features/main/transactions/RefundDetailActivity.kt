/*
 * Shows the details of one refund. The refund id comes in through the arguments bundle and is read
 * in onAttach. After the view is inflated and bound, loadData fetches the refund and passes the
 * result through three steps in order: updateStatusViews colours the progress steps,
 * bindDataFields fills the text fields through setTextById, and showRevokeButton decides whether a
 * revoke button appears. Pressing that button opens a ConfirmDialogFragment, whose onConfirm
 * callback closes the refund using the refundId saved by showRevokeButton and then reloads the
 * screen.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import com.blankj.utilcode.util.TimeUtils
import com.sysaren.app.speaker.ManagerApplication
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.ToolbarFragment
import com.sysaren.app.speaker.bean.Refund
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.notification.ToastUtil
import com.wang.avi.AVLoadingIndicatorView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends ToolbarFragment, so an activity hosts it and newInstance creates it. It also registers
 * itself as the listener that ConfirmDialogFragment calls when the user confirms a revoke.
 */
class RefundDetailActivity : ToolbarFragment(), ConfirmDialogFragment.ConfirmListener {
    /**
     * Refund id read from the "param_id" argument. It stays null until onAttach runs, and loadData
     * force-unwraps it, so the fragment has to be built through newInstance.
     */
    private var paramId: String? = null
    /**
     * Root of the inflated layout, which setTextById searches. It is lateinit, so calling
     * setTextById before onCreateView throws.
     */
    private lateinit var curView: View

    companion object {

        /**
         * Keeps the id in the arguments bundle rather than a field, so it is still there when the
         * framework recreates the fragment.
         */
        fun newInstance(id: String): RefundDetailActivity {
            val args = Bundle()
            args.putString("param_id", id)
            val fragment = RefundDetailActivity()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * If arguments are missing, paramId stays null and the later fetch fails into loadData's catch
     * block.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        val args = arguments
        if (args != null) {
            paramId = args.getString("param_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        curView = inflater.inflate(R.layout.activity_refund_detail, container, false)
        // Binding has to happen before setupToolbar and loadData, because both read @BindView
        // fields. The returned unbinder is stored in the inherited field.
        unbinder = ButterKnife.bind(this, curView)

        setupToolbar()
        loadData()

        return curView
    }

    @BindView(R.id.refund_mToolbar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.auditing_icon)
    lateinit var mIconAuditing: ImageView

    @BindView(R.id.processing_icon)
    lateinit var mIconProcessing: ImageView

    @BindView(R.id.refund_succeeded_icon)
    lateinit var mIconSucceeded: ImageView

    @BindView(R.id.auditing_refund)
    lateinit var mRefundTextAuditing: TextView

    @BindView(R.id.processing_refund)
    lateinit var mRefundTextProcessing: TextView

    @BindView(R.id.succeeded_refund)
    lateinit var mRefundTextSucceeded: TextView

    @BindView(R.id.refund_line_auditing)
    lateinit var mLineAuditing: View

    @BindView(R.id.refund_line_processing)
    lateinit var mLineProcessing: View

    @BindView(R.id.loading_view)
    lateinit var mLoadingView: AVLoadingIndicatorView

    @BindView(R.id.remark_box)
    lateinit var mRemarkBox: RelativeLayout

    @BindView(R.id.refund_revoke_button)
    lateinit var mRevokeRefund: Button

    /**
     * Set only by showRevokeButton once a revoke is allowed. onConfirm force-unwraps it, and the
     * confirm dialog can only be opened from that button.
     */
    private var refundId: String? = null

    /**
     * Runs on the main dispatcher, so await suspends without blocking the UI thread. Any
     * exception, including a failed !! on paramId or data, ends in the catch block, which hides
     * the spinner and shows the error toast. The spinner is hidden on success only after every
     * view update has finished.
     */
    private fun loadData() = GlobalScope.launch(Dispatchers.Main) {

        getLoadingView().visibility = View.VISIBLE
        try {
            val details = withContext(Dispatchers.Main) {
                ApiClient.getRefundDetailAsync(paramId!!).await()
            }

            val data = details.data!!

            // The remark box is shown only for "succeeded". For example, "processing" sets it to
            // GONE.
            val remarkVisibility = if (data.status == "succeeded") View.VISIBLE else View.GONE
            getRemarkBox().visibility = remarkVisibility

            // A null status becomes an empty string, which matches no branch in updateStatusViews,
            // so the step views keep their layout defaults.
            updateStatusViews(data.status ?: "")
            bindDataFields(data)

            showRevokeButton(details)

            getLoadingView().visibility = View.GONE
        } catch (e: Exception) {

            getLoadingView().visibility = View.GONE
            Log.i("refundDetail", "error:" + e)
            ToastUtil.ErrorToaster.show("")
        }
    }

    /**
     * This fragment is set as the listener before the dialog is shown, so confirming the dialog
     * calls onConfirm here.
     */
    private fun showRevokeDialog() {
        val confirmDialog = ConfirmDialogFragment()
        confirmDialog.setListener(this)
        confirmDialog.show(hostActivity.supportFragmentManager, "dialogFragment")
    }

    /**
     * Clears the title TextView inside curView, then hands the bound toolbar to the inherited
     * setupToolbar overload.
     */
    private fun setupToolbar() {
        setTextById(android.support.v4.R.id.title, "")
        setupToolbar(mToolbar)
    }

    /**
     * Sends the close request for refundId on the IO dispatcher, then calls loadData so the screen
     * shows the new status. loadData starts its own main-thread coroutine, so the refresh runs as
     * a separate job. If the close request throws, only the error toast appears.
     */
    override fun onConfirm() {
        GlobalScope.launch(Dispatchers.Main) {
            try {
                withContext(Dispatchers.IO) {
                    ApiClient.closeRefundAsync(refundId!!).await()

                    loadData()
                }
            } catch (e: Exception) {
                ToastUtil.ErrorToaster.show("")
            }

        }
    }

    /**
     * loadData uses this and getRemarkBox to reach the bound views.
     */
    fun getLoadingView() : AVLoadingIndicatorView {
        return mLoadingView
    }

    fun getRemarkBox()  : RelativeLayout {
        return mRemarkBox
    }

    /**
     * Each later status repaints the steps of the earlier statuses plus its own. "auditing" marks
     * one step; "processing" marks two steps and the first connecting line; "succeeded", "failed"
     * and "revoked" mark all three steps and both lines. Any other string changes nothing.
     */
    private fun updateStatusViews(status: String) {
        when (status) {

            "auditing" -> {
                mIconAuditing.setImageResource(R.drawable.refund_icon)
                mRefundTextAuditing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
            }

            "processing" -> {
                mIconAuditing.setImageResource(R.drawable.refund_icon)
                mRefundTextAuditing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mIconProcessing.setImageResource(R.drawable.refund_icon)
                mRefundTextProcessing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mLineAuditing.setBackgroundColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
            }

            "succeeded" -> {
                mIconAuditing.setImageResource(R.drawable.refund_icon)
                mRefundTextAuditing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mIconProcessing.setImageResource(R.drawable.refund_icon)
                mRefundTextProcessing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mIconSucceeded.setImageResource(R.drawable.refund_icon)
                mRefundTextSucceeded.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mLineAuditing.setBackgroundColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
                mLineProcessing.setBackgroundColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
            }

            "failed" -> {
                mIconAuditing.setImageResource(R.drawable.refund_icon)
                mRefundTextAuditing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mIconProcessing.setImageResource(R.drawable.refund_icon)
                mRefundTextProcessing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mIconSucceeded.setImageResource(R.drawable.refund_icon)
                mRefundTextSucceeded.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
                // For "failed", the third step's label is replaced, unlike in the "succeeded"
                // branch.
                mRefundTextSucceeded.text = ""

                mLineAuditing.setBackgroundColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
                mLineProcessing.setBackgroundColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
            }

            "revoked" -> {
                mIconAuditing.setImageResource(R.drawable.refund_icon)
                mRefundTextAuditing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mIconProcessing.setImageResource(R.drawable.refund_icon)
                mRefundTextProcessing.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

                mIconSucceeded.setImageResource(R.drawable.refund_icon)
                mRefundTextSucceeded.setTextColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
                mRefundTextSucceeded.text = ""

                mLineAuditing.setBackgroundColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))
                mLineProcessing.setBackgroundColor(ContextCompat.getColor(ManagerApplication.appContext, R.color.grey_normal))

            }
        }
    }

    /**
     * payment, trade_type and both amounts are force-unwrapped. A null in any of them throws
     * inside loadData's try block, so the whole screen falls back to the error toast.
     */
    private fun bindDataFields(bean: Refund.DataBean) {
        val storeNameText = bean.payment!!.merchant?.name
        // A dash and the subname are appended only when the subname is non-empty. For example,
        // name "A" with subname "B" gives "A-B", and a null subname gives "A".
        val subNameText = if (bean.payment!!.merchant?.subname == null || bean.payment!!.merchant?.subname == "") {
                                ""
                            } else {
                                "-" + bean.payment!!.merchant?.subname
                            }

        setTextById(R.id.store_id_text, storeNameText + subNameText)
        setTextById(R.id.order_fund_id_text, bean.id as CharSequence)

        // 支付方式
        val tradeType = bean.payment!!.trade_type!!
        setTextById(R.id.pay_way_text, getTradeTypeLabel(tradeType))
        // 订单创建时间
        setTextById(R.id.order_created_date_text, formatTime(bean.payment!!.finished_at))
        // 退款受理时间
        val auditingTime = bean.created_at * 1000
        setTextById(R.id.auditing_time, formatTime(auditingTime))

        // 退款完成时间
        val succeededTime = if (bean.status == "succeeded") formatTime(bean.finished_at * 1000) else ""
        setTextById(R.id.succeeded_refund_time, succeededTime)

        // 退款人
        val userNickname = bean.payment!!.user?.nickname ?: ""
        setTextById(R.id.refund_user_id_text, userNickname)

        // 备注

        val operatorText = bean.operator?.nickname ?: ""
        setTextById(R.id.refund_remark_text, operatorText)

        // 订单金额
        val transactionAmount = String.format("", bean.payment!!.amount!! / 100.00)
        setTextById(R.id.order_fund_text, transactionAmount)
        // 退款金额
        val refundAmount = String.format("", bean.amount!! / 100.00)
        setTextById(R.id.refund_fund_text, refundAmount)
    }

    /**
     * Builds a new SimpleDateFormat on each call with the pattern "yyyy-MM-dd HH:mm:ss" in the
     * default locale. The time zone is the device's.
     */
    private fun formatTime(time: Long) : String {
        return TimeUtils.millis2String(time, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()))
    }

    /**
     * Matches substrings in the order listed, and the first match wins. A type containing both
     * "weixin" and "alipay" takes the first branch.
     */
    private fun getTradeTypeLabel(type: String): String {
        return when {
            type.contains("weixin") -> ""
            type.contains("alipay") -> ""
            type.contains("deposit") -> ""
            type.contains("unionpay") -> ""
            type.contains("jdpay") -> ""
            else -> ""
        }
    }

    private fun showRevokeButton(refund: Refund.RefundDetail) {

        // First gate: the server's capabilities list must include "refunds.revoke". A null list
        // counts as no permission.
        if (refund.capabilities == null || !refund.capabilities!!.contains("refunds.revoke")) {
            return
        }

        // only refunds still being audited or processed can be revoked
        when {
            refund.data!!.status == "auditing" -> {}
            refund.data!!.status == "processing" -> {}
            else -> return
        }
        // The id is stored before the button is shown, so onConfirm has it by the time the dialog
        // can appear.
        refundId = refund.data!!.id

        mRevokeRefund.visibility = View.VISIBLE
        mRevokeRefund.setOnClickListener {
            showRevokeDialog()
        }
    }

    /**
     * findViewById searches only within curView. If the id is not in this layout, the lookup
     * returns null and setting text throws.
     */
    private fun setTextById(id: Int, text: CharSequence) {
        curView.findViewById<TextView>(id).text = text
    }
    /**
     * Adds nothing beyond the superclass call.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
