/*
 * Runs a keypad for entering a payment amount as a sum of decimal numbers, then starts a scan of
 * the customer's code and submits the payment. Each key press in onViewClicked adds tokens to
 * values and characters to expression in step. refreshResult then walks the tokens again to
 * compute the running total shown in the result view. isDecimalOverflow and isOverLimit check each
 * digit before it is added, using the displayed result, tempNumber and accumulated left behind by
 * refreshResult and the plus key. The receipt key hands the displayed total to a scanner screen,
 * and a valid scan leads to startPaymentFragment, which sends the request and posts its outcome on
 * EventBus.
 */
package com.sysaren.app.speaker.features.main.counter

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.Unbinder
import com.sysaren.app.speaker.R
import com.sysaren.app.speaker.base.BaseSupportFragment
import com.sysaren.app.speaker.base.ToolbarFragment
import com.sysaren.app.speaker.bean.MenuSection
import com.sysaren.app.speaker.bean.Payment
import com.sysaren.app.speaker.bean.Types
import com.sysaren.app.speaker.bean.Value
import com.sysaren.app.speaker.event.PaymentEvent
import com.sysaren.app.speaker.features.shared.scanner.ScanCallback
import com.sysaren.app.speaker.features.shared.scanner.ScannerFragment
import com.sysaren.app.speaker.network.api.ApiClient
import com.sysaren.app.speaker.notification.ToastUtil
import com.sysaren.app.speaker.util.DecimalCalculator
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.RegexUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Must be created through newInstance so that section is set, because payment submission
 * dereferences section with !!.
 */
class CalculateFragment : ToolbarFragment() {

    /**
     * Holds one token per key character, in the same order as the characters in expression, so the
     * delete key can drop the last of each together. The dot key with nothing before it adds two
     * tokens and two characters.
     */
    private val values = ArrayList<Value>()

    private val expression = StringBuilder()

    /**
     * Holds the text of the operand after the last plus sign. refreshResult rebuilds it from
     * values and the plus key clears it. isDecimalOverflow reads it to limit the fraction to two
     * digits.
     */
    private var tempNumber = StringBuilder()

    /**
     * Holds the total of all operands before the last plus sign, so the current total is
     * accumulated plus tempNumber. For 12+3 it holds 12.
     */
    private var accumulated = 0.0

    override var unbinder: Unbinder? = null

    @BindView(R.id.title)
    lateinit var mTitle: TextView

    @BindView(R.id.tool_bar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.rl_top)
    lateinit var mTopLayout: RelativeLayout

    @BindView(R.id.tv_hint_content)
    lateinit var mHintContent: TextView

    @BindView(R.id.tv_calculate)
    lateinit var mCalculateTv: TextView

    @BindView(R.id.tv_result)
    lateinit var mResultTv: TextView

    @BindView(R.id.btn_0)
    lateinit var btn0: Button

    @BindView(R.id.btn_1)
    lateinit var btn1: Button

    @BindView(R.id.btn_2)
    lateinit var btn2: Button

    @BindView(R.id.btn_3)
    lateinit var btn3: Button

    @BindView(R.id.btn_4)
    lateinit var btn4: Button

    @BindView(R.id.btn_5)
    lateinit var btn5: Button

    @BindView(R.id.btn_6)
    lateinit var btn6: Button

    @BindView(R.id.btn_7)
    lateinit var btn7: Button

    @BindView(R.id.btn_8)
    lateinit var btn8: Button

    @BindView(R.id.btn_9)
    lateinit var btn9: Button

    @BindView(R.id.btn_receipt)
    lateinit var btnReceipt: Button

    @BindView(R.id.btn_dot)
    lateinit var btnDot: Button

    @BindView(R.id.btn_clear_amount)
    lateinit var mClearAmount: ImageView

    @BindView(R.id.btn_add)
    lateinit var btnAdd: ImageButton

    @BindView(R.id.btn_delete)
    lateinit var btnDel: ImageButton

    private var section: MenuSection? = null

    companion object Factory {
        /**
         * Stores the menu section under the same key that onCreate reads back.
         */
        fun newInstance(menuSection: MenuSection): CalculateFragment {
            val args = Bundle()
            val fragment = CalculateFragment()
            args.putSerializable("key_menu_section", menuSection)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val extras = arguments
        if (null != extras) {
            // When arguments exist, this key must be present, because a missing entry makes the
            // cast of null fail.
            section = extras.getSerializable("key_menu_section") as MenuSection
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_calculate, container, false)
        // Views must be bound before initViews, which writes to them.
        unbinder = ButterKnife.bind(this, view)
        initViews()
        return view
    }

    // Value types: 5 = digit, 6 = decimal point, 1 = plus sign
    @OnClick(R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9, R.id.btn_add, R.id.btn_delete, R.id.btn_dot, R.id.btn_receipt, R.id.btn_clear_amount)
    fun onViewClicked(view: View) {
        when (view.id) {
            R.id.btn_0 -> {
                // 表达式为空或当前数字已是单个0时，不再输入0
                if (values.size == 0 || (tempNumber.length == 1 && "0" == tempNumber.toString())) {
                    return
                }
                // A zero right after a plus sign is allowed, because the plus key leaves
                // tempNumber empty, so 5+0 starts a new operand.
                if (isDecimalOverflow((view as Button).text.toString())) {
                    return
                }
                values.add(Value(view.text.toString(), Types.num))
                expression.append(view.text.toString())
                refreshResult()
            }

            R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9 -> {
                // After a lone 0 operand, this call first removes that 0, so 0 then 5 gives 5.
                if (isDecimalOverflow((view as Button).text.toString())) {
                    return
                }
                values.add(Value(view.text.toString(), Types.num))
                expression.append(view.text.toString())
                refreshResult()
            }

            R.id.btn_add -> {
                if (values.size == 0) {
                    return
                } else if (values[values.size - 1].value.contains("+")) {
                    return
                } else if (values[values.size - 1].value == ".") {
                    values.add(Value("0", Types.num))
                    expression.append("0")
                }
                values.add(Value("+", Types.jia))
                expression.append("+")
                mCalculateTv.text = expression.toString()
                // The plus key skips refreshResult, so the total is taken from the displayed text.
                // The Locale.US format keeps that text parseable. tempNumber is cleared so the
                // next digits start a new operand.
                accumulated = mResultTv.text.toString().toDouble()
                tempNumber.delete(0, tempNumber.length)
            }

            R.id.btn_delete -> {
                if (values.size < 1) {
                    return
                }
                values.removeAt(values.size - 1)
                // Every token is one character, so removing one token and one character keeps both
                // in step. refreshResult then recomputes the total and tempNumber.
                expression.deleteCharAt(expression.length - 1)
                refreshResult()
            }

            R.id.btn_dot -> {

                // 如果 表达式为空或者最后一个是+号，则拼接 0 与小数点
                if (values.size == 0 || values[values.size - 1].value == "+") {
                    values.add(Value("0", Types.num))
                    values.add(Value(".", Types.dot))
                    expression.append("0")
                    expression.append(".")
                } else if (values[values.size - 1].value == ".") {
                    return
                } else if (tempNumber.toString().contains(".")) {
                    return
                } else {
                    values.add(Value(".", Types.dot))
                    expression.append(".")
                }
                refreshResult()
            }

            R.id.btn_receipt -> {
                // The total is read before resetCalculation clears the display, and the callback
                // keeps this copy, so the scan still pays the amount that was shown.
                val description = mResultTv.text.toString()
                val builder = ScannerFragment.Builder()
                builder.setTitle(mTitle.text.toString())
                builder.setHighlight("¥$description")
                builder.setTips("扫描顾客的“付款码”，即可收款")
                builder.setCallback(object : ScanCallback {
                    override fun onScanResult(fragment: BaseSupportFragment, result: String) {
                        startPaymentFragment(description.toDouble(), result)
                    }

                    override fun verifyResult(fragment: BaseSupportFragment, result: String): Boolean {
                        // Only all-digit results pass, and the pattern also matches an empty
                        // string.
                        if (!RegexUtils.isMatch("[0-9]*", result)) {
                            ToastUtil.ErrorToaster.show("二维码有误，请检查后重试")
                            return false
                        }
                        return true
                    }
                })
                startFragment(builder.build())

                // The keypad is cleared as soon as the scanner opens, not after payment.
                resetCalculation()
            }

            R.id.btn_clear_amount -> {
                resetCalculation()
            }
        }
    }

    /**
     * Recomputes the total by walking values from the start. Digits and points extend tempNumber,
     * the first operand is taken as it is, and each later operand is added to accumulated, which
     * each plus sets to the total so far. For 1, +, 2, +, 3 the totals are 1, 3 and 6, and a
     * trailing plus leaves the last total in place.
     */
    private fun refreshResult() {

        tempNumber.delete(0, tempNumber.length)

        var amount = 0.0
        var plus = true

        for (i in 0 until values.size) {
            if (values[i].type == Types.num) {
                tempNumber.append(values[i].value)
                amount = if (plus) tempNumber.toString().toDouble() else {
                    DecimalCalculator.instance.add(accumulated, tempNumber.toString().toDouble())
                }
            } else if (values[i].type == Types.dot) {
                tempNumber.append(values[i].value)
            } else if (values[i].type == Types.jia) {
                accumulated = amount
                tempNumber.delete(0, tempNumber.length)
                plus = false
            }
        }

        mResultTv.text = DecimalFormat("#0.00", DecimalFormatSymbols(Locale.US)).format(amount)

        mCalculateTv.text = expression.toString()

        // Receipt stays disabled while the total is zero, as for 0 or 0.00.
        btnReceipt.isEnabled = amount > 0
        // The limit hint is hidden here once the total is back under the limit, for example after
        // a delete.
        if (amount < 99999.99) {
            if (mHintContent.visibility == View.VISIBLE) {
                mHintContent.visibility = View.GONE
            }
        }
    }

    /**
     * Returns to the empty state. A null result text reads as empty, which isDecimalOverflow takes
     * as no amount entered yet, so it skips its checks.
     */
    private fun resetCalculation() {
        values.clear()

        expression.delete(0, expression.length)
        tempNumber.delete(0, tempNumber.length)

        accumulated = 0.0

        mResultTv.text = null
        mCalculateTv.text = null

        if (mHintContent.visibility == View.VISIBLE) {
            mHintContent.visibility = View.GONE
        }

        btnReceipt.isEnabled = false
    }

    private fun initViews() {
        section?.let {
            // Header sections show the merchant name and sub-name joined by a dash, and other
            // sections show it.t.fullName.
            mTitle.text = if (it.isHeader) "${it.merchant.name}-${it.merchant.sub_name}"
            else it.t.fullName
        }
        setupToolbar(mToolbar)

        mHintContent.setText(R.string.receipt_hint_content)

        // top area takes a third of the screen height
        val layoutParams = mTopLayout.layoutParams as LinearLayout.LayoutParams
        layoutParams.height = ScreenUtils.getScreenHeight() / 3
        mTopLayout.layoutParams = layoutParams
    }

    /**
     * Returns true when the digit num must be rejected. That happens when the total would exceed
     * 99999.99, which also shows the hint, or when the current operand already has two decimal
     * digits. Before checking, it drops a lone 0 operand so the new digit replaces it.
     */
    private fun isDecimalOverflow(num: String): Boolean {

        // 当前数字只有一个0时，先去掉它，由新输入的数字替换
        if (tempNumber.length == 1 && tempNumber.toString() == "0") {
            tempNumber.deleteCharAt(0)
            values.removeAt(values.size - 1)
            expression.deleteCharAt(expression.length - 1)
        }

        // 如果当前表达式中已经有了金额，判断金额是否已经超限
        if (TextUtils.isEmpty(mResultTv.text.toString())) {
            return false
        } else if (isOverLimit(num)) {
            mHintContent.visibility = View.VISIBLE
            return true
        } else {
            mHintContent.visibility = View.GONE
        }

        // Splitting 3.45 gives 3 and 45, so a third decimal digit is refused. Splitting 3. gives
        // just 3 once the empty tail is dropped, so digits may follow the point.
        val currentNumber = tempNumber.toString().split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return currentNumber.size > 1 && currentNumber[currentNumber.size - 1].length > 1
    }

    private fun isOverLimit(num: String): Boolean {
        // The candidate operand is tempNumber with num appended. When the shown expression has a
        // plus, it is added to accumulated: after 99990+ then 1 and 0, this gives 99990 + 10 =
        // 100000, which is over the limit.
        val tempStr = tempNumber.toString() + num
        val preCalculateStr = mCalculateTv.text.toString()
        var amount = tempStr.toDouble()
        if (preCalculateStr.contains("+")) {
            amount = DecimalCalculator.instance.add(accumulated, tempStr.toDouble())
        } else {
            amount = tempStr.toDouble()
        }
        // Rounds to two decimals through the same format as the display before comparing, so the
        // check matches the shown total.
        return DecimalFormat("#0.00", DecimalFormatSymbols(Locale.US)).format(amount).toDouble() > 99999.99
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs on the main thread. The payment screen opens first, then the request is sent and its
     * result or failure is posted as a PaymentEvent.
     */
    private fun startPaymentFragment(amount: Double, authCode: String): Job = GlobalScope.launch(Dispatchers.Main) {
        startFragment(PaymentFragment.Factory.newInstance(section!!, amount))
        // The amount is sent in hundredths and rounded, so 12.34 becomes 1234 even if the product
        // falls slightly below. The timestamp is in seconds, and header sections send null where
        // other sections send section.t.id.
        val request = if (section!!.isHeader) {
            Payment.Request(section!!.merchant.id, null, (amount * 100).roundToInt(), authCode, TimeUtils.date2Millis(TimeUtils.getNowDate()) / 1000)
        } else {
            Payment.Request(section!!.merchant.id, section!!.t.id, (amount * 100).roundToInt(), authCode, TimeUtils.date2Millis(TimeUtils.getNowDate()) / 1000)
        }
        try {
            val payment = ApiClient.paymentAsync(request, "TAG_ENCRYPTION_LEVEL_L2").await()
            LogUtils.d("EVENT", "ScanCaptureFragment post PaymentOrderEvent")
            // A null data field throws here and is handled as a failure below.
            EventBus.getDefault().post(PaymentEvent(payment.data!!))
        } catch (e: Exception) {
            LogUtils.d("EVENT", "ScanCaptureFragment post PaymentOrderEvent failed")
            // Any failure of the call, including a null data field, is reported as
            // PaymentEvent(true) instead of being thrown.
            EventBus.getDefault().post(PaymentEvent(true))
        }
    }
}
