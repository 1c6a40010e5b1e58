/*
 * A fragment that shows one payment fetched by id and lets the user view or start a refund for it.
 * The id travels from newInstance through the arguments bundle to onAttach, and loadData then uses
 * it to fetch the payment off the main thread. renderPayment fills the layout through
 * elementHolder and records orderSuffix and refundId. The refund buttons it wires read those two
 * fields. onCreateView must bind the views and run initViews before loadData, since the load path
 * uses both the bound views and elementHolder.
 */
package com.sysaren.app.speaker.features.main.transactions

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import butterknife.BindView
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.bean.Payment
import com.sysaren.app.speaker.bean.Refund
import com.sysaren.app.speaker.base.ToolbarFragment
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.network.api.ApiClient
import com.blankj.utilcode.util.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

class PaymentDetailActivity : ToolbarFragment() {

    /**
     * Read from the "param_id" argument in onAttach; it is null if the fragment was built without
     * newInstance.
     */
    private var paymentId: String? = null
    /**
     * Set by renderPayment; submitRefund compares the typed code against it and sends it as the
     * refund code.
     */
    private var orderSuffix: String = ""
    /**
     * Holds the first listed refund's id, or the id of a refund just created; openRefundDetail
     * does nothing while it is null.
     */
    private var refundId: String? = null

    @BindView(R.id.toolbar) lateinit var mToolbar: Toolbar
    @BindView(R.id.btn_create_refund) lateinit var mCreateRefund: Button
    @BindView(R.id.btn_view_refund) lateinit var mViewRefund: Button

    @BindView(R.id.code_input) lateinit var mCodeInput: EditText
    @BindView(R.id.btn_cancel) lateinit var mCancelBtn: TextView
    @BindView(R.id.btn_confirm) lateinit var mConfirmBtn: TextView
    private lateinit var curView: View

    /**
     * Created in initViews, so every text or visibility update made through it must come after
     * that call.
     */
    private lateinit var elementHolder: ViewBinder

    companion object {
        /**
         * Stores the id under "param_id", the same key onAttach reads back.
         */
        fun newInstance(paymentId: String): PaymentDetailActivity {
            val args = Bundle()
            args.putString("param_id", paymentId)
            val fragment = PaymentDetailActivity()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Checks by substring in the order written, so the first matching branch wins and any other
     * value falls to else.
     */
    private fun getTradeTypeLabel(tradeType: String): String {
        return when {
            tradeType.contains("weixin") -> ""
            tradeType.contains("alipay") -> ""
            tradeType.contains("deposit") -> ""
            tradeType.contains("unionpay") -> ""
            tradeType.contains("jdpay") -> ""
            else -> ""
        }
    }

    /**
     * Matches the status string exactly; any unknown or differently cased status falls to else.
     */
    private fun getStatusLabel(status: String): String {
        return when (status) {
            "processing" -> ""
            "succeeded" -> ""
            "failed" -> ""
            "closed" -> ""
            "canceled" -> ""
            else -> ""
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        arguments?.let {
            paymentId = it.getString("param_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.activity_payment_detail, container, false)
        curView = view
        // Binding has to happen before initViews, because setupToolbar there uses the bound
        // mToolbar.
        val unbinder = butterknife.ButterKnife.bind(this, view)
        this.unbinder = unbinder

        initViews(view)

        loadData(view)

        return view
    }

    /**
     * Clearing the text means a later showCodeInput starts with an empty field.
     */
    private fun hideCodeInput() {
        elementHolder.setVisibilityById(R.id.code_container, View.GONE)
        mCodeInput.setText("")
    }

    private fun showCodeInput() {
        elementHolder.setVisibilityById(R.id.code_container, View.VISIBLE)
    }

    /**
     * The spinner is shown on the main thread, the request is awaited on the IO dispatcher, and
     * rendering resumes on main. Any exception, including a null paymentId or missing data, hides
     * the spinner and shows an error toast.
     */
    private fun loadData(view: View) = GlobalScope.launch(Dispatchers.Main) {
        elementHolder.setVisibilityById(R.id.spinKit, View.VISIBLE)
        try {
            val payment = withContext(Dispatchers.IO) {
                ApiClient.getPaymentAsync(paymentId!!).await()
            }
            renderPayment(view, payment)
            elementHolder.setVisibilityById(R.id.spinKit, View.GONE)
        } catch (e: Exception) {
            elementHolder.setVisibilityById(R.id.spinKit, View.GONE)
            Log.i("paymentDetail", "error:" + e)
            ToastUtil.ErrorToaster.show("")
        }
    }


    private fun initViews(view: View) {
        elementHolder = ViewBinder(view)
        elementHolder.setTextById(R.id.title, "")
        setupToolbar(mToolbar)
    }

    private fun renderPayment(view: View, payment: Payment) {
        // Amounts arrive in hundredths and are divided by 100.0 below, so a receipt_amount of 1234
        // is shown as 12.34.
        val paramPayment = payment.data!!

        elementHolder.setTextById(R.id.amount_recepit, String.format("", paramPayment.receipt_amount / 100.0))
        elementHolder.setTextById(R.id.amount_total, String.format("", paramPayment.amount!! / 100.0))

        // The discount row appears only for a positive merchant_discount; null or zero hides it.
        if (paramPayment.merchant_discount != null && paramPayment.merchant_discount!! > 0) {
            val merchantDiscountText =
                view.resources.getString(R.string.negetive_amount, paramPayment.merchant_discount!! / 100.0)
            elementHolder.setTextById(R.id.discount_amount, merchantDiscountText)
            elementHolder.setVisibilityById(R.id.discount_container, View.VISIBLE)
        } else {
            elementHolder.setVisibilityById(R.id.discount_container, View.GONE)
        }

        // commission_rate is also divided by 100 before being shown as a percent, so a rate of 60
        // is shown as 0.60%.
        elementHolder.setTextById(R.id.tv_commission_label,
            String.format("%s手续费(费率为%.2f%%)",
                getTradeTypeLabel(paramPayment.trade_type),
                paramPayment.commission_rate / 100.0))
        elementHolder.setTextById(R.id.commission_amount, String.format("", paramPayment.commission / 100.0))
        val paymentChannel = getTradeTypeLabel(paramPayment.trade_type)
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        elementHolder.setTextById(R.id.time, TimeUtils.millis2String(paramPayment.finished_at, dateFormatter))
        elementHolder.setTextById(R.id.paid_user_name, paramPayment.user?.nickname ?: "")
        elementHolder.setTextById(R.id.payment_channel, paymentChannel)
        elementHolder.setTextById(R.id.order_no, formatOrderNo(paramPayment.order_no))
        // The refund confirmation code is the last four characters of the order number
        orderSuffix = paramPayment.order_no.substring(paramPayment.order_no.length - 4)
        elementHolder.setTextById(R.id.order_no_suffix, orderSuffix)
        elementHolder.setTextById(R.id.amount_payable, String.format("", paramPayment.receipt_amount / 100.0))
        elementHolder.setTextById(R.id.scanned_code, paramPayment.code)
        elementHolder.setTextById(R.id.status_label, getStatusLabel(paramPayment.status))
        // The subname is appended after a dash only when it is present and non-empty.
        elementHolder.setTextById(R.id.shop_name, paramPayment.merchant?.name + if (paramPayment.merchant?.subname != null && paramPayment.merchant?.subname != "") ("-" + paramPayment.merchant?.subname) else "")


        // Only the first refund in the list is linked from the view button.
        if (paramPayment.refunds != null && !paramPayment.refunds!!.isEmpty()) {
            refundId = paramPayment.refunds!![0].id
            mViewRefund.visibility = View.VISIBLE
            mViewRefund.setOnClickListener {
                this.openRefundDetail()
            }
        } else {
            mViewRefund.visibility = View.GONE
        }

        // The returns inside this let leave renderPayment itself, since let is inline. A non-null
        // empty capability list therefore stops at this point.
        payment.capabilities?.let {
            if (it.isEmpty()) return
            if (it.contains("refunds.create")) {
                // The create button stays hidden when a first refund exists whose status is
                // anything but "revoked". It is shown when there are no refunds or the first one
                // was revoked.
                if (paramPayment.refunds != null
                    && !paramPayment.refunds!!.isEmpty()
                    && paramPayment.refunds!![0].status != "revoked"
                ) {
                    return
                }
                mCreateRefund.visibility = View.VISIBLE
                mCreateRefund.setOnClickListener {
                    this.showCodeInput()
                }
                mConfirmBtn.setOnClickListener {
                    this.submitRefund(paramPayment.id)
                }

                mCancelBtn.setOnClickListener {
                    this.hideCodeInput()
                }

            }

        }

    }

    private fun openRefundDetail() {
        if (refundId == null) {
            return
        }
        startFragment(RefundDetailActivity.newInstance(refundId!!))
    }

    // Inserts a space after the second character and after every fourth one from there on
    private fun formatOrderNo(orderNo: String): String {
        var formatted = ""
        for (index in 0 until orderNo.length) {
            // A space follows each index where (index + 3) % 4 == 0, that is 1, 5, 9 and so on,
            // unless it is the last character. For example, "ABCDEFGH" becomes "AB CDEF GH".
            formatted += if ((index + 3) % 4 == 0 && (index + 1) != orderNo.length) "${orderNo[index]} " else "${orderNo[index]}"
        }
        return formatted
    }

    private fun submitRefund(paymentId: String) {
        // The typed text must equal the stored suffix exactly; otherwise an error toast is shown
        // and no request is sent.
        if (orderSuffix != mCodeInput.text.toString()) {
            ToastUtil.ErrorToaster.show("")
            return
        }
        // The code sent is orderSuffix itself, which at this point equals the user's input.
        val refundRequest = Refund.CreateRefundRequest(paymentId = paymentId, code = orderSuffix)
        GlobalScope.launch(Dispatchers.Main) {
            try {
                val refund = withContext(Dispatchers.IO) {
                    ApiClient.createRefundAsync(refundRequest, "TAG_ENCRYPTION_LEVEL_L2").await()
                }
                // On success the new id replaces refundId, so openRefundDetail opens the refund
                // just created. On any failure only the input is hidden, after the toast.
                refundId = refund.data!!.id
                openRefundDetail()
                hideCodeInput()
            } catch (e: Exception) {
                ToastUtil.ErrorToaster.show("")
                hideCodeInput()
            }

        }
    }

}
