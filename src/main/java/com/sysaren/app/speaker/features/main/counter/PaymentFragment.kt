/*
 * Tracks one counter payment from start to final result, switching between the paying, success and
 * failure layouts by order status. The payment arrives as a PaymentEvent, which sets orderId and
 * applies its status. Meanwhile a handler runnable ticks once a second for up to 60 seconds. It
 * polls the order through queryOrder and, when the countdown hits zero, closes it through
 * cancelOrder. Each result goes through updatePaymentStatus, whose final states stop the ticking.
 * Arguments must come from newInstance before onCreate, views are bound before initViews starts
 * the timer, and onDestroyView stops the timer and jobs.
 */
package com.sysaren.app.speaker.features.main.counter

import android.os.Bundle
import android.os.Handler
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.ToolbarFragment
import com.sysaren.app.speaker.bean.MenuSection
import com.sysaren.app.speaker.bean.Payment
import com.sysaren.app.speaker.event.MarkerEvent
import com.sysaren.app.speaker.event.PaymentEvent
import com.sysaren.app.speaker.event.PlaceholderEvent
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.util.EventTracker
import com.wang.avi.AVLoadingIndicatorView

import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.PhoneUtils
import com.blankj.utilcode.util.TimeUtils

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Implements CounterDialog.OnConfirmListener so that confirming the cancel dialog closes the
 * current order through onConfirm.
 */
class PaymentFragment: ToolbarFragment(), CounterDialog.OnConfirmListener {
    private var menuSection: MenuSection? = null
    /**
     * Read from the arguments and shown through pay_sum unchanged, whereas a payment detail's
     * amount is divided by 100 before the same formatting.
     */
    private var amount = 0.00
    /**
     * Stays null until the first PaymentEvent with a payment; the timer and onConfirm make no
     * network call while it is null or empty.
     */
    private var orderId: String? = null
    /**
     * Set and cleared only inside queryOrder, so the timer skips a poll while the previous one is
     * still running.
     */
    private var querying = false
    private var queryJob: Job? = null
    private var closeJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys match the ones written by newInstance.
        arguments?.let {
            amount = it.getDouble("key_amount")
            menuSection = it.getSerializable("key_menu_section") as MenuSection
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_payment, container, false)
        // Binding has to come before initViews, which reads the bound views and starts the timer.
        unbinder = ButterKnife.bind(this, view)
        initViews()
        registerEventBus()
        return view
    }

    private fun registerEventBus() {
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        // Unregistering, removing the timer and cancelling the order requests here keeps events,
        // ticks and answers from touching views after they are unbound. This pairs with
        // `registerEventBus` in `onCreateView`.
        EventBus.getDefault().unregister(this)
        handler.removeCallbacks(timerTask)
        queryJob?.cancel()
        closeJob?.cancel()
        super.onDestroyView()
    }

    @Subscribe
    fun onMicroPayEvent(paymentEvent: PaymentEvent) {
        LogUtils.d("EVENT", "onMicroPayEvent")
        if (paymentEvent.checked == true) {
            showPayFailed()
        } else {
            val payment = paymentEvent.payment!!
            orderId = payment.id
            updatePaymentStatus(payment, false)
            if (payment.status == "processing") {
                if (payment.hint == "password") {
                    mWaitHint.text = getString(R.string.payment_wating_hint_input_password)
                    // tell merchant use your password
                    EventBus.getDefault().post(PlaceholderEvent())
                } else {
                    mWaitHint.text = getString(R.string.payment_wating_hint_wait_customer)
                }
            }
        }
    }

    @BindView(R.id.title)
    lateinit var mTitle: TextView
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar
    @BindView(R.id.pay_success_layout)
    lateinit var mPaySuccessLayout: LinearLayout
    @BindView(R.id.pay_paying_layout)
    lateinit var mPayingLayout: LinearLayout
    @BindView(R.id.pay_failure_layout)
    lateinit var mPayFailureLayout: LinearLayout
    @BindView(R.id.tv_pay_number)
    lateinit var mPayNumber: TextView
    @BindView(R.id.tv_pay_time)
    lateinit var mPayTime: TextView
    @BindView(R.id.avLoadingView)
    lateinit var mLoadingView: AVLoadingIndicatorView
    val loadingView: AVLoadingIndicatorView
        get() {
            return mLoadingView
        }
    @BindView(R.id.tv_pay_type)
    lateinit var mPayType: TextView
    @BindView(R.id.tv_pay_num)
    lateinit var mPayNum: TextView
    @BindView(R.id.tv_pay_sum)
    lateinit var mPaySum: TextView
    @BindView(R.id.tv_pay_failed)
    lateinit var mTvFailed: TextView
    @BindView(R.id.tv_pay_cannot_cancel)
    lateinit var mTvCannotCancel: TextView
    @BindView(R.id.tv_wait_hint)
    lateinit var mWaitHint: TextView
    @BindView(R.id.iv_tel)
    lateinit var mImgCall: ImageView
    @BindView(R.id.tv_counter_timer)
    lateinit var mTimerView: TextView
    val timerView : TextView
        get() = mTimerView
    @BindView(R.id.btn_pay_again)
    lateinit var mBtnPayAgain: TextView
    @BindView(R.id.btn_pay_cancel)
    lateinit var mBtnPayCancel: TextView
    @BindView(R.id.btn_repay)
    lateinit var mBtnRepay: TextView

    /**
     * Counts down from 60 by one per tick and is never reset, so each fragment instance runs its
     * countdown only once.
     */
    private var countdownSeconds = 60
    val handler = Handler()
    /**
     * Example: the first tick sees 60, does not poll, and shows 59. Polls happen on the ticks that
     * see 57, 54, and so on down to 3, which is at most 19 queries. The tick that sees 0 posts no
     * further run, so ticking stops, and it closes the order if an id is known.
     */
    private val timerTask = object : Runnable {
        override fun run() {
            if (countdownSeconds > 0) {
                val id = orderId
                // poll the order every 3 seconds after the first 3 seconds
                if (countdownSeconds <= 57
                        && countdownSeconds % 3 == 0
                        && !querying
                        && !id.isNullOrEmpty()) {
                    queryJob = queryOrder(id)
                }

                --countdownSeconds
                // Shows the seconds left after the decrement, so the display reaches 0 one tick
                // before the close is sent.
                timerView.text = java.lang.String.format(getString(R.string.count_down), countdownSeconds)
                handler.postDelayed(this, 1000)
            } else {
                val id = orderId
                if (!id.isNullOrEmpty()) {
                    closeJob = cancelOrder(id)
                }
            }
        }
    }

    private fun initViews() {
        // A header section shows merchant name and sub name joined by a dash; any other section
        // shows its item's full name.
        menuSection?.let {
            mTitle.text = if (it.isHeader)
                "${it.merchant.name}-${it.merchant.sub_name}"
            else
                it.t.fullName
        }
        setupToolbar(mToolbar)

        mPayingLayout.visibility = View.VISIBLE

        val sum = resources.getString(R.string.pay_sum, amount)
        mPayNum.text = sum
        timerView.text = java.lang.String.format(getString(R.string.count_down), countdownSeconds)
        // This is the only place the timer is started; removeCallbacks elsewhere stops it, and
        // nothing restarts it.
        handler.postDelayed(timerTask, 1000)
    }

    /**
     * Stops the countdown so no further poll or close is sent, shows the failure layout, and posts
     * a MarkerEvent.
     */
    private fun showPayFailed() {
        handler.removeCallbacks(timerTask)
        mPayingLayout.visibility = View.GONE
        mPayFailureLayout.visibility = View.VISIBLE
        mTvFailed.text = getString(R.string.fail_hint)
        EventTracker.track("scan_code_failed", true)
        EventBus.getDefault().post(MarkerEvent())
    }

    /**
     * The coroutine runs on the main dispatcher so it can touch views, and only the request is
     * moved to IO. querying is cleared on success, on failure and on cancellation so that later
     * ticks can poll again.
     */
    private fun queryOrder(id: String) = GlobalScope.launch(Dispatchers.Main) {
        querying = true
        try {
            val result = withContext(Dispatchers.IO) {
                ApiClient.getPaymentAsync(id).await()
            }
            querying = false
            // A polled result is applied without the cannot-cancel note.
            updatePaymentStatus(result.data, false)
        } catch (e: CancellationException) {
            querying = false
            throw e
        } catch (e: Exception) {
            LogUtils.d("query order failed:$e")
            querying = false
            ToastUtil.show("查询订单失败")
        }
    }

    /**
     * The loading indicator covers the close request and is hidden again on success or failure,
     * but not on cancellation.
     */
    private fun cancelOrder(id: String) = GlobalScope.launch(Dispatchers.Main) {
        loadingView.visibility = View.VISIBLE
        try {
            val response = ApiClient.closeOrderAsync(id).await()
            loadingView.visibility = View.GONE
            // Passing true means that, if the order turns out to have already succeeded at close
            // time, the success layout also shows the cannot-cancel note.
            updatePaymentStatus(response.data, true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            loadingView.visibility = View.GONE
            ToastUtil.show("订单关闭失败")
        }
    }

    private fun fillPaymentDetail(payment: Payment.PaymentDetail?, cannot_cancel: Boolean) {
        // The note is only ever made visible here, never hidden again.
        if (cannot_cancel) {
            mTvCannotCancel.visibility = View.VISIBLE
        }
        payment?.let {
            // The detail amount is divided by 100.0 before formatting, so 1250 is shown as 12.5
            // through pay_sum.
            val sum = resources.getString(R.string.pay_sum, it.amount!! / 100.0)
            mPaySum.text = sum
            val dateStr = TimeUtils.millis2String(it.finished_at,
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()))
            mPayTime.text = dateStr

            if (!it.code.isNullOrEmpty()) {
                mPayNumber.text = it.code
            }

            when {
                it.trade_type.contains("weixin") -> mPayType.text = "微信"
                it.trade_type.contains("alipay") -> mPayType.text = "支付宝"
                it.trade_type.contains("deposit") -> mPayType.text = "储值卡"
                it.trade_type.contains("unionpay") -> mPayType.text = "银联云闪付"
                it.trade_type.contains("jdpay") -> mPayType.text = "京东支付"
            }
        }
    }

    private fun updatePaymentStatus(payment: Payment.PaymentDetail?, cannot_cancel: Boolean) {
        // A missing detail, such as a response without data, changes nothing.
        if (payment == null) {
            return
        }
        // Only succeeded, failed, canceled and closed stop the timer. Processing only refreshes
        // the code, and any other status is ignored, so ticking goes on.
        when (payment.status) {
            "processing" -> {
                if (!payment.code.isNullOrEmpty()) {
                    mPayNumber.text = payment.code
                }
            }
            "succeeded" -> {
                handler.removeCallbacks(timerTask)
                mPayingLayout.visibility = View.GONE
                mPayFailureLayout.visibility = View.GONE
                mPaySuccessLayout.visibility = View.VISIBLE
                fillPaymentDetail(payment, cannot_cancel)
                EventTracker.track("scan_code_success")
            }
            "failed" -> {
                showPayFailed()
            }
            "canceled" -> {
                handler.removeCallbacks(timerTask)
                mPayingLayout.visibility = View.GONE
                mPayFailureLayout.visibility = View.VISIBLE
                mTvFailed.text = getString(R.string.cannel_hint)
            }
            "closed" -> {
                handler.removeCallbacks(timerTask)
                mPayingLayout.visibility = View.GONE
                mPayFailureLayout.visibility = View.VISIBLE
                mTvFailed.text = getString(R.string.close_hint)
            }
        }
    }

    @OnClick(R.id.btn_pay_cancel, R.id.btn_pay_again, R.id.btn_repay, R.id.iv_tel)
    fun onViewClicked(view: View) {
        when (view.id) {
            // The dialog calls back onConfirm on this fragment, which sends the close request.
            R.id.btn_pay_cancel -> {
                val dialog = CounterDialog()
                dialog.setListener(this)
                dialog.show(hostActivity.supportFragmentManager, "dialogFragment")
            }
            R.id.iv_tel -> {
                PhoneUtils.dial(getString(R.string.tel_number))
            }
            // Both buttons lead back to CalculateFragment to start a new payment.
            R.id.btn_pay_again, R.id.btn_repay -> {
                popToFragment(CalculateFragment::class.java, false)
            }
        }
    }

    override fun onConfirm() {
        // Does the same close as timer expiry; without a known order id the confirmation does
        // nothing.
        val id = orderId
        if (!id.isNullOrEmpty()) {
            closeJob = cancelOrder(id)
        }
    }

    // force go back to CalculateFragment
    override fun onBackPressedSupport(): Boolean {
        popToFragment(CalculateFragment::class.java, false)
        // Returning true consumes the back press so the default back navigation does not also run.
        return true
    }

    companion object Factory {
        /**
         * Stores the section and sum under the keys onCreate reads; a fragment created any other
         * way starts with amount 0 and no title.
         */
        fun newInstance(menuSection: MenuSection, sum: Double): PaymentFragment {
            val args = Bundle()
            val fragment = PaymentFragment()
            args.putSerializable("key_menu_section", menuSection)
            args.putDouble("key_amount", sum)
            fragment.arguments = args
            return fragment
        }
    }
}
